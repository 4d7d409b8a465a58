/*
 * Packs a fixed list of static fields from several classes into one byte blob with
 * DataOutputStream and keeps it as the single row of a database table, and load reads the blob
 * back with DataInputStream. Both methods must read and write the same fields in the same order
 * and width, because the blob has no field tags. A field added to one method but not the other
 * makes every later field read from the wrong bytes. save updates the first row id that queryIds
 * returns, or inserts a row when there is none.
 */
package prilavel.com.kateb;

import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Saves the state that must outlive the process (first run, the date gate, the activation
 * start-up flags, the last page read, the settings and the favourites) as one row of the app's
 * own database. load() reads it back when the activity starts.
 */
public final class StateStore {

    private static SQLiteDatabase open() {
        return new SqliteStore().open("SettingsDB" + AppState.dbSuffix);
    }

    public final void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(AppState.firstRun);
            out.writeInt(AppState.lastBookId);
            out.writeByte(AppState.fontSet);
            // Packed as four ints in this order; load reads them back with readInts(in, 4) into
            // the same four fields.
            int[] picker = {AppState.invertedX, AppState.invertedY, AppState.normalX, AppState.normalY};
            writeInts(out, picker);
            out.writeByte(DateRangeGate.mode);
            // Only the first three range flags are stored, matching the three that load reads
            // back.
            for (int i = 0; i < 3; i++) {
                out.writeBoolean(DateRangeGate.rangeEnabled[i]);
            }
            int[] days = {DateRangeGate.windowDays, DateRangeGate.maxDays, DateRangeGate.currentDays};
            writeInts(out, days);
            // load reads exactly three ints for each of these dates, so each array must hold three
            // values or every field after it shifts.
            writeInts(out, DateRangeGate.today);
            writeInts(out, DateRangeGate.fromDate);
            writeInts(out, DateRangeGate.toDate);
            out.writeBoolean(DateRangeGate.active);
            out.writeBoolean(ActivationManager.initialized);
            out.writeByte(ActivationManager.deviceIdSource);
            out.writeByte(SpeedSlider.speed);
            out.writeByte(VolumeSlider.level);
            out.writeByte(KatebPanel.level);
            out.writeBoolean(KatebPanel.enabled);
            out.writeBoolean(PageChecker.enabled);
            out.writeByte(InfoPanel.selectedOption);
            out.writeByte(PageRenderer.styleIndex);
            out.writeInt(PageRenderer.primaryFontColor);
            out.writeInt(PageRenderer.secondaryFontColor);
            // The count goes first so load knows how many ids follow the fixed-size part of the
            // blob.
            out.writeInt(SortedIntSet.count());
            writeInts(out, SortedIntSet.ids);
            SQLiteDatabase db = open();
            // A null result means no row exists yet, so the first save inserts and later saves
            // overwrite that row.
            int[] ids = SqliteStore.queryIds(db);
            if (ids == null) {
                SqliteStore.insertRow(db, bytes.toByteArray());
            } else {
                SqliteStore.updateRow(db, bytes.toByteArray(), ids[0]);
            }
            SqliteStore.closeDatabase(db);
        } catch (IOException e) {
            // An IOException while building the blob skips the database write, so the stored row
            // keeps its earlier contents.
            e.printStackTrace();
        }
    }

    /** Restores the saved state; a fresh install keeps the initial values. */
    static void load() {
        SQLiteDatabase db = open();
        int[] ids = SqliteStore.queryIds(db);
        // With no row, data stays null and every field keeps the value it was initialised with.
        byte[] data = ids == null ? null : SqliteStore.queryRow(db, ids[0]);
        // The database is closed before parsing; the rest works only on the byte array.
        SqliteStore.closeDatabase(db);
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Each read mirrors a write in save, in the same position and width.
            AppState.firstRun = in.readByte();
            AppState.lastBookId = in.readInt();
            AppState.fontSet = in.readByte();
            int[] picker = readInts(in, 4);
            AppState.invertedX = picker[0];
            AppState.invertedY = picker[1];
            AppState.normalX = picker[2];
            AppState.normalY = picker[3];
            DateRangeGate.mode = in.readByte();
            for (int i = 0; i < 3; i++) {
                DateRangeGate.rangeEnabled[i] = in.readBoolean();
            }
            int[] days = readInts(in, 3);
            DateRangeGate.windowDays = days[0];
            DateRangeGate.maxDays = days[1];
            DateRangeGate.currentDays = days[2];
            // Each date becomes a new three-int array read from the blob.
            DateRangeGate.today = readInts(in, 3);
            DateRangeGate.fromDate = readInts(in, 3);
            DateRangeGate.toDate = readInts(in, 3);
            DateRangeGate.active = in.readBoolean();
            ActivationManager.initialized = in.readBoolean();
            ActivationManager.deviceIdSource = in.readByte();
            SpeedSlider.speed = in.readByte();
            VolumeSlider.level = in.readByte();
            KatebPanel.level = in.readByte();
            KatebPanel.enabled = in.readBoolean();
            PageChecker.enabled = in.readBoolean();
            InfoPanel.selectedOption = in.readByte();
            PageRenderer.styleIndex = in.readByte();
            PageRenderer.primaryFontColor = in.readInt();
            PageRenderer.secondaryFontColor = in.readInt();
            // The set is emptied first so the stored ids replace any it already held rather than
            // adding to them.
            SortedIntSet.ids = new int[0];
            // For example, a stored count of 2 followed by 5 and 9 runs the loop twice and appends
            // 5 then 9; a count of 0 leaves the set empty.
            for (int i = in.readInt(); i > 0; i--) {
                SortedIntSet.append(in.readInt());
            }
        } catch (IOException e) {
            // A blob shorter than this layout raises EOFException partway: fields read before that
            // point take stored values, the rest keep their current ones.
            e.printStackTrace();
        }
    }

    private static void writeInts(DataOutputStream out, int[] values) throws IOException {
        for (int v : values) {
            out.writeInt(v);
        }
    }

    /**
     * Reads a fixed number of ints, since the blob records no length for these groups.
     */
    private static int[] readInts(DataInputStream in, int count) throws IOException {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readInt();
        }
        return values;
    }
}
