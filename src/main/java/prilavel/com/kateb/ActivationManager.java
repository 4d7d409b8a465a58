/*
 * Gates part of the app behind a licence record kept in a SQLite store whose rows are addressed by
 * `dataKeys[0]` to `dataKeys[5]`, so `setDataKeys` must be called before any check runs.
 * `requestActivation` opens the store on its first call and runs `verifyLicense`. On a first run,
 * `verifyLicense` seeds the rows. After that it reads them back and shows either the activation
 * screen or the main menu's selected item. Three rows carry a flag byte, and the gate opens only
 * when the activation byte is nonzero, every flag reads 1 and the stored check text equals the one
 * derived now. `parseCommand` takes a reply and hands it to `KineticScroller.verifyActivation`,
 * and `saveState` sets the activation byte and all three flags to 1.
 */
package prilavel.com.kateb;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public final class ActivationManager {
    public static byte[] mixKey;
    /**
     * Starts at 0. `readDeviceId` leaves it at 1 only when `getDeviceId` returns null; a thrown
     * exception leaves the result as "" and resets it to 0. A nonzero value makes the callers fall
     * back to the Wi-Fi MAC address.
     */
    public static byte deviceIdSource = 0;
    public static byte[] signKey;
    /**
     * Stored in row `dataKeys[4]`; reloaded from that row only when the row is non-empty.
     */
    public static String cachedUser = "";
    /**
     * The raw check source from the last `verifyLicense` call, before the byte mixing.
     */
    public static String checkText = "";
    /**
     * Set by `parseCommand` to the text after the comma, and stored in row `dataKeys[5]`.
     */
    public static String cachedToken = "";
    /**
     * `startVerification` starts a `StartupTask` only while this is false.
     */
    public static boolean initialized = false;
    public KatebView screen;
    /**
     * Payload stored after a flag byte in row `dataKeys[3]`. It starts as one zero byte and is
     * replaced by what `verifyLicense` reads back.
     */
    private byte[] state = {0};
    private String label;
    private String title = "";
    public String deviceCode = "";
    private SqliteStore dbHelper;
    private byte[] dataKeys;
    private SmsListener responder;
    /**
     * Name handed to `SqliteStore.open`; `openDatabase` uses whatever was set last.
     */
    private String key = "";
    private SQLiteDatabase database;

    public static void startVerification() {
        if (!initialized) {
            new Thread(new StartupTask()).start();
        }
    }

    /**
     * Returns whatever `getDeviceId` gave, which may be null, or "" if the lookup threw.
     */
    static String readDeviceId() {
        String deviceId = "";

        try {
            deviceIdSource = 1;
            TelephonyManager telephonyManager =
                    (TelephonyManager) AppState.activity.getSystemService("phone");
            deviceId = telephonyManager.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (deviceId != null) {
            deviceIdSource = 0;
        }

        return deviceId;
    }

    /**
     * Returns "" when any step throws, otherwise the platform's value, which may itself be null.
     */
    private static String readMacAddress() {
        String macAddress = "";

        try {
            WifiManager wifiManager =
                    (WifiManager) AppState.activity.getSystemService("wifi");
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            macAddress = wifiInfo.getMacAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return macAddress;
    }

    public final void openDatabase() {
        // Each call builds a new helper and replaces the open database reference.
        this.dbHelper = new SqliteStore();
        this.database = this.dbHelper.open(this.key);
    }

    public final void setKey(String keyHex) {
        this.key = keyHex;
    }

    public final void setDataKeys(byte[] keys) {
        this.dataKeys = keys;
    }

    public final void closeDatabase() {
        SqliteStore.closeDatabase(this.database);
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final void verifyLicense() {
        // -1 without a database, 1 for an empty table, otherwise column 0 of the last row plus
        // one; only exactly 1 counts as a first run.
        int recordCount;
        if (this.database == null) {
            recordCount = -1;
        } else {
            String[] columns = new String[]{"", "_DATA"};
            Cursor cursor = this.database.query("TABLE_NAME", columns, null, null, null,
                    null, null);
            if (cursor.getCount() == 0) {
                recordCount = 1;
            } else if (cursor.moveToFirst()) {
                // The count comes from the last row, so after seeding it depends on what that
                // row's first column holds.
                cursor.moveToLast();
                recordCount = cursor.getInt(0) + 1;
            } else {
                recordCount = 1;
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        String checkSource = CheckTextSource.read();
        // A missing source falls back to "MM" so the mixing below always has input.
        if (checkSource == null) {
            checkSource = "MM";
        }

        checkText = checkSource;
        byte[] mixedBytes = checkSource.getBytes();
        byte[] sourceBytes = checkSource.getBytes();

        // Each byte becomes (b − 40) × (index − 10), wrapped to a byte. For "MM" ('M' = 77), index
        // 0 gives 37 × −10 = −370, which wraps to −114, and index 1 gives 37 × −9 = −333, which
        // wraps to −77.
        for (int index = 0; index < checkSource.length(); ++index) {
            mixedBytes[index] = (byte) ((sourceBytes[index] - 40) * (index - 10));
        }

        String expectedCheck = new String(mixedBytes);
        // Nonzero only on a first run; only then are the rows seeded below.
        byte firstRun = (byte) (recordCount == 1 ? -1 : 0);
        if (firstRun != 0) {
            // The source is whatever an earlier `readDeviceId` call left in `deviceIdSource`, so
            // the first run tries the telephony ID.
            if (deviceIdSource == 0) {
                this.deviceCode = readDeviceId();
                System.out.println(" code : " + this.deviceCode);
            } else {
                this.deviceCode = readMacAddress();
            }

            // With no hardware identifier, the intro is shown and nothing is seeded, so the next
            // call sees an empty table and tries again.
            if (this.deviceCode == null || this.deviceCode.compareTo("") == 0) {
                this.screen = new KatebView();
                this.screen.showIntro();
                AppState.activity.showScreen(this.screen);
                return;
            }

            // The hardware value only decides whether seeding goes ahead; the code actually stored
            // comes from `KineticScroller.readConfigString`.
            this.deviceCode = KineticScroller.readConfigString();
            byte[] stateRow = new byte[this.state.length + 1];

            // one row per data key
            for (int index = 0; index < this.dataKeys.length; ++index) {
                // Each pass inserts the same all-zero row of `state.length` + 1 bytes, so
                // `dataKeys.length` placeholders exist before the updates below address them by
                // key.
                SqliteStore.insertRow(this.database, stateRow);
            }

            stateRow[0] = 0;
            System.arraycopy(this.state, 0, stateRow, 1, this.state.length);
            // Row 3 holds flag 0 followed by the state bytes.
            SqliteStore.updateRow(this.database, stateRow, this.dataKeys[3]);
            byte[] userBytes = cachedUser.getBytes();
            SqliteStore.updateRow(this.database, userBytes, this.dataKeys[4]);
            byte[] codeBytes = this.deviceCode.getBytes();
            // Layout: the first two code bytes, then the flag, then the rest, so "ABCDE" is stored
            // as A B 0 C D E. The code must have at least two bytes.
            byte[] codeRow = new byte[codeBytes.length + 1];
            // a flag byte is kept at index 2 of the code row
            System.arraycopy(codeBytes, 0, codeRow, 0, 2);
            codeRow[2] = 0;
            System.arraycopy(codeBytes, 2, codeRow, 3, codeRow.length - 3);
            SqliteStore.updateRow(this.database, codeRow, this.dataKeys[1]);
            // The activation row holds the raw state, whose first byte is read later as the
            // activation byte; for the initial `{0}` it is 0.
            SqliteStore.updateRow(this.database, this.state, this.dataKeys[0]);
            byte[] tokenBytes = cachedToken.getBytes();
            SqliteStore.updateRow(this.database, tokenBytes, this.dataKeys[5]);
            byte[] checkBytes = expectedCheck.getBytes();
            // Layout: every check byte but the last, then the flag, then the last byte, so x y z
            // is stored as x y 0 z.
            byte[] checkRow = new byte[checkBytes.length + 1];
            // a flag byte is kept just before the last byte of the check row
            System.arraycopy(checkBytes, 0, checkRow, 0, checkRow.length - 1);
            checkRow[checkRow.length - 1 - 1] = 0;
            checkRow[checkRow.length - 1] = checkBytes[checkBytes.length - 1];
            SqliteStore.updateRow(this.database, checkRow, this.dataKeys[2]);
        }

        // `flags[0]` comes from the code row, `flags[1]` from the check row and `flags[2]` from
        // the state row.
        byte[] flags = new byte[3];
        byte activated = SqliteStore.queryRow(this.database, this.dataKeys[0])[0];
        byte[] storedCode = SqliteStore.queryRow(this.database, this.dataKeys[1]);
        flags[0] = storedCode[2];
        // Undoes the code row layout: A B 0 C D E gives back "ABCDE", with the 0 taken into
        // `flags[0]`.
        byte[] codeBytes = new byte[storedCode.length - 1];
        System.arraycopy(storedCode, 0, codeBytes, 0, 2);
        System.arraycopy(storedCode, 3, codeBytes, 2, codeBytes.length - 2);
        this.deviceCode = new String(codeBytes);
        byte[] storedCheck = SqliteStore.queryRow(this.database, this.dataKeys[2]);
        // Undoes the check row layout: x y 0 z copies x y, takes 0 into `flags[1]` and puts z
        // last, giving back x y z.
        byte[] checkBytes = new byte[storedCheck.length - 1];
        System.arraycopy(storedCheck, 0, checkBytes, 0, checkBytes.length - 1);
        flags[1] = storedCheck[storedCheck.length - 1 - 1];
        checkBytes[checkBytes.length - 1] = storedCheck[storedCheck.length - 1];
        String storedCheckText = new String(checkBytes);
        byte[] storedState = SqliteStore.queryRow(this.database, this.dataKeys[3]);
        flags[2] = storedState[0];
        // Drops the leading flag so `state` holds only the payload again.
        byte[] stateBytes = new byte[storedState.length - 1];
        System.arraycopy(storedState, 1, stateBytes, 0, stateBytes.length);
        this.state = stateBytes;
        byte[] userBytes = SqliteStore.queryRow(this.database, this.dataKeys[4]);
        if (userBytes != null && userBytes.length > 0) {
            cachedUser = new String(userBytes);
        }

        byte[] tokenBytes;
        tokenBytes = SqliteStore.queryRow(this.database, this.dataKeys[5]);
        if (tokenBytes != null && tokenBytes.length > 0) {
            cachedToken = new String(tokenBytes);
        }

        // An activation byte of 0 or a changed check text refuses, showing the activation screen
        // built from the stored device code.
        if (activated == 0 || storedCheckText.compareTo(expectedCheck) != 0) {
            if (this.screen == null) {
                this.screen = new KatebView();
            }

            this.screen.code = this.deviceCode;
            this.screen.buildCode();
            AppState.activity.showScreen(this.screen);
        } else {
            // 1 & 1 & 1 = 1 opens the gate; `saveState` writes 1 into each flag, and any flag
            // still 0 rebuilds and repaints the code screen instead.
            byte commonFlags = (byte) (flags[0] & flags[1]);
            if ((byte) (commonFlags & flags[2]) == 1) {
                this.screen = null;
                AppState.activity.mainMenu.activateSelected();
            } else {
                this.screen.code = this.deviceCode;
                this.screen.buildCode();
                KatebView view = this.screen;
                view.postInvalidateRect(0, 0, view.getWidth(), view.getHeight());
            }
        }
    }

    // The main menu calls this for a screen behind the gate: the licence check opens that screen
    // once activated, and the activation screen otherwise.
    public final void requestActivation() {
        try {
            if (this.database == null) {
                // The key is built from a fixed prefix plus `AppState.dbSuffix`; the database then
                // stays open across later calls.
                this.setKey("LicenseDB" + AppState.dbSuffix);
                this.openDatabase();
            }
            this.verifyLicense();
        } catch (RuntimeException e) {
            // A check that cannot run refuses as well: the activation screen shows the device's code.
            e.printStackTrace();
            if (this.screen == null) {
                this.screen = new KatebView();
            }
            if (this.deviceCode == null || this.deviceCode.length() == 0) {
                // As in verifyLicense: the IMEI, or else the Wi-Fi MAC; with neither, the intro.
                this.deviceCode = readDeviceId();
                if (deviceIdSource != 0) {
                    this.deviceCode = readMacAddress();
                }
            }
            if (this.deviceCode == null || this.deviceCode.length() == 0) {
                this.screen.showIntro();
            } else {
                this.screen.code = this.deviceCode;
                this.screen.buildCode();
            }
            AppState.activity.showScreen(this.screen);
        }
    }

    /**
     * Expects `prefix:title,serial`. For example, "ACT:ab ,123" sets the title to "AB" and
     * `cachedToken` to "123". Input lacking ':' or ',' shows the error screen instead.
     */
    public final void parseCommand(String command) {
        // Input on the screen is cancelled first, whatever the command holds.
        this.screen.cancelInput();
        int separatorIdx = command.indexOf(":");
        int commaIdx = command.indexOf(",");
        if (separatorIdx != -1 && commaIdx != -1) {
            this.title = command.substring(separatorIdx + 1, commaIdx);
            String serial = command.substring(commaIdx + 1, command.length());
            this.title = this.title.trim().toUpperCase();
            this.deviceCode = this.deviceCode.trim();
            cachedToken = serial;
            KineticScroller.verifyActivation();
        } else {
            this.screen.showError();
        }
    }

    public final String getLabel() {
        return this.label;
    }

    /**
     * Writes 1 into the activation byte and into each flag at the same offsets `verifyLicense`
     * reads: index 0 of the state row, length − 2 of the check row and index 2 of the code row. It
     * then rewrites the user and token rows from the cached values.
     */
    public final void saveState() {
        byte[] activatedRow = SqliteStore.queryRow(this.database, this.dataKeys[0]);
        activatedRow[0] = 1;
        SqliteStore.updateRow(this.database, activatedRow, this.dataKeys[0]);
        byte[] stateRow = new byte[this.state.length + 1];
        stateRow[0] = 1;
        System.arraycopy(this.state, 0, stateRow, 1, this.state.length);
        SqliteStore.updateRow(this.database, stateRow, this.dataKeys[3]);
        byte[] checkRow = SqliteStore.queryRow(this.database, this.dataKeys[2]);
        checkRow[checkRow.length - 2] = 1;
        SqliteStore.updateRow(this.database, checkRow, this.dataKeys[2]);
        byte[] codeRow = SqliteStore.queryRow(this.database, this.dataKeys[1]);
        codeRow[2] = 1;
        SqliteStore.updateRow(this.database, codeRow, this.dataKeys[1]);
        byte[] textBytes = cachedUser.getBytes();
        SqliteStore.updateRow(this.database, textBytes, this.dataKeys[4]);
        textBytes = cachedToken.getBytes();
        SqliteStore.updateRow(this.database, textBytes, this.dataKeys[5]);
    }

    /**
     * The screen is asked to send the request before the SMS listener is registered with an empty
     * sender filter and this manager as its target. Any failure is only printed.
     */
    public final void startResponder() {
        try {
            this.screen.requestSend();
            this.responder = new SmsListener();
            this.responder.setSenderFilter("");
            this.responder.registerReceiver();
            this.responder.setListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void stopResponder() {
        this.responder.signal();
    }
}
