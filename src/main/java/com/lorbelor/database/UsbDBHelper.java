/*
 * Opens the SQLite file usb_database.db through SQLiteOpenHelper. The helper is given a
 * SQLiteContext built from the caller's context and a directory path, not the raw context. On
 * first creation, schema version 1 creates one table of vid and pid integer columns.
 */
package com.lorbelor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

final class UsbDBHelper extends SQLiteOpenHelper {

    static final String TABLE_USB_CONTROL_BLOCK = "usb_control_block";
    static final String TABLE_USB_CONTROL_BLOCK_VID_COL = "vid";
    static final String TABLE_USB_CONTROL_BLOCK_PID_COL = "pid";
    /**
     * The columns are listed vid first, then pid. Readers rely on this order when they read a
     * cursor by index 0 and 1.
     */
    static final String[] TABLE_USB_CONTROL_BLOCK_COLUMNS = { TABLE_USB_CONTROL_BLOCK_VID_COL, TABLE_USB_CONTROL_BLOCK_PID_COL };

    /**
     * The tag is taken from SQLiteOpenHelper, not from this class, so these log lines appear under
     * the name "SQLiteOpenHelper".
     */
    private static final String TAG = SQLiteOpenHelper.class.getSimpleName();
    private static final String DB_NAME = "usb_database.db";
    private static final int DB_VERSION = 1;

    UsbDBHelper(Context context, String pathName) {
        super(new SQLiteContext(context, pathName),
                DB_NAME,
                null, DB_VERSION);
        Log.d(TAG, "newVersion:" + DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // SQLiteOpenHelper calls onCreate only when the database has no schema version yet, so
        // this table is created only once per database file.
        createUsbControlBlockTable(database);
    }

    private void createUsbControlBlockTable(SQLiteDatabase database) {
        // Each vid/pid pair is unique, so a CONFLICT_IGNORE insert of a stored pair adds no row.
        String command = "CREATE TABLE " + TABLE_USB_CONTROL_BLOCK + " (" + TABLE_USB_CONTROL_BLOCK_VID_COL + "   INTEGER, " + TABLE_USB_CONTROL_BLOCK_PID_COL + "   INTEGER, UNIQUE (" + TABLE_USB_CONTROL_BLOCK_VID_COL + ", " + TABLE_USB_CONTROL_BLOCK_PID_COL + ") );";
        database.execSQL(command);
    }

    /**
     * Nothing runs on upgrade. Raising DB_VERSION without adding code here would leave the
     * existing table and its rows unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
}
