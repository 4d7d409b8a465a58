/*
 * Static helpers read and write a single table, TABLE_NAME, with an integer column _ID and a blob
 * column _DATA. open creates a TaskDbHelper for the named database and returns a handle, and the
 * static helpers take that handle. Rows are addressed by _ID, which insertRow returns as an int.
 */
package prilavel.com.kateb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public final class SqliteStore {
    private SQLiteDatabase database;
    private TaskDbHelper helper;
    /**
     * Taken at construction, so AppState.activity must already exist.
     */
    private Context dbCtx = AppState.activity.getApplication();

    /**
     * Returns the new row id cast to int. -1 means either a null database or a failed insert,
     * since SQLiteDatabase.insert returns -1 on error.
     */
    public static int insertRow(SQLiteDatabase db, byte[] data) {
        if (db == null) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put("_DATA", data);
        long rowId = db.insert("TABLE_NAME", null, values);
        return (int) rowId;
    }

    /**
     * True only when a non-null database was given and closed.
     */
    public static boolean closeDatabase(SQLiteDatabase db) {
        boolean ret = false;
        if (db != null) {
            db.close();
            ret = true;
        }
        return ret;
    }

    /**
     * The where clause is built from the integer id. Returns true if at least one row was removed.
     */
    public static boolean deleteRow(SQLiteDatabase db, int rowId) {
        return db.delete("TABLE_NAME", new StringBuilder().append("_ID=").append(rowId).toString(), null) > 0;
    }

    /**
     * False when the database is null or no row has that id.
     */
    public static boolean updateRow(SQLiteDatabase db, byte[] data, int rowId) {
        if (db == null) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("_DATA", data);
        return db.update("TABLE_NAME", values, new StringBuilder().append("_ID=").append(rowId).toString(), null) > 0;
    }

    /**
     * Returns null for a null database or a missing id. Column 1 is _DATA because of the
     * projection order.
     */
    public static byte[] queryRow(SQLiteDatabase db, int rowId) {
        byte[] data = null;
        if (db == null) {
            return null;
        }
        Cursor cursor = db.query(true, "TABLE_NAME", new String[]{"_ID", "_DATA"}, new StringBuilder().append("_ID=").append(rowId).toString(), null, null, null, null, null);
        if (cursor.getCount() != 0 && cursor.moveToFirst()) {
            data = cursor.getBlob(1);
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return data;
    }

    /**
     * Returns ids in cursor order. An empty table yields null, not an empty array.
     */
    public static int[] queryIds(SQLiteDatabase db) {
        if (db == null) {
            return null;
        }
        Cursor cursor = db.query("TABLE_NAME", new String[]{"_ID", "_DATA"}, null, null, null, null, null);
        int[] ids = null;
        if (cursor.getCount() > 0) {
            ids = new int[cursor.getCount()];
            cursor.moveToFirst();
            int count = 0;
            do {
                ids[count] = cursor.getInt(0);
                count++;
                cursor.moveToNext();
            } while (!cursor.isAfterLast());
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return ids;
    }

    /**
     * -1 for a null database, otherwise the row count.
     */
    public static int countRows(SQLiteDatabase db) {
        if (db == null) {
            return -1;
        }
        Cursor cursor = db.query("TABLE_NAME", new String[]{"_ID", "_DATA"}, null, null, null, null, null);
        int count = cursor.getCount();
        if (!cursor.isClosed()) {
            cursor.close();
        }
        return count;
    }

    /**
     * Each call replaces the stored helper and handle. If a writable database cannot be opened, it
     * falls back to a readable one.
     */
    public final SQLiteDatabase open(String dbName) {
        this.helper = new TaskDbHelper(this.dbCtx, dbName);
        try {
            this.database = this.helper.getWritableDatabase();
        } catch (SQLiteException e) {
            this.database = this.helper.getReadableDatabase();
        }
        return this.database;
    }
}
