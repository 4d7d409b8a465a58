package prilavel.com.kateb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * SQLiteOpenHelper subclass for the Task database. Handles creation and
 * upgrading of the database schema.
 */
final class TaskDbHelper extends SQLiteOpenHelper {

    /**
     * Creates a new TaskDbHelper instance.
     *
     * @param context the context to use for database operations
     * @param name the name of the database file
     */

    public TaskDbHelper(Context context, String name) {
        // Schema version 1. Opening with any other version number runs onUpgrade, which deletes
        // all stored rows.
        super(context, name, null, 1);
    }

    /**
     * Called when the database is created for the first time. Creates the
     * TABLE_NAME table schema.
     *
     * @param db the database on which to create the table
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        // The table is literally named TABLE_NAME. It has an autoincrement _ID and a single BLOB
        // column, _DATA.
        String sql = new StringBuilder()
                .append("CREATE TABLE ").append("TABLE_NAME").append(" (")
                .append("_ID").append(" INTEGER PRIMARY KEY AUTOINCREMENT , ")
                .append("_DATA").append(" BLOB );")
                .toString();
        db.execSQL(sql);
    }

    /**
     * Called when the database needs to be upgraded. Drops the existing
     * table and recreates it.
     *
     * @param db the database to upgrade
     * @param oldVersion the old database version
     * @param newVersion the new database version
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("TaskDBAdapter", new StringBuilder("Upgrading from version ")
                .append(oldVersion).append(" to ").append(newVersion)
                .append(", which will destroy all old data").toString());
        // Old data is not migrated; the table is dropped and rebuilt empty.
        db.execSQL("DROP TABLE IF EXISTS TABLE_NAME");
        onCreate(db);
    }
}
