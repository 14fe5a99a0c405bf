/*
 * Stores vid/pid pairs of USB devices in the helper's table and reads them back. Each public
 * method opens the database through the helper, runs one statement, and closes the cursor and
 * database in a finally block. Failures are printed and turned into a fallback result: 0 for the
 * count, an empty list for the load, and -1 for delete and insert. The constructor creates the
 * storage directory before it builds the helper, because the helper is pointed at that directory.
 */
package com.lorbelor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.serenegiant.usb.USBMonitor.UsbId;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UsbDBManager {

    private final Context mContext;
    private UsbDBHelper mUsbDBHelper;
    private final String mPath;
    private static final String TAG = UsbDBManager.class.getSimpleName();

    /**
     * The path is fixed and absolute. It is both created here and handed to the helper as its
     * path.
     */
    private static final String USB_DATABASE_DIRECTORY = "/sdcard/examplevendor/usbdata/";

    public UsbDBManager(Context context) {
        this.mContext = context;
        File databaseDirectory = new File(USB_DATABASE_DIRECTORY);
        if (!databaseDirectory.exists()) {
            databaseDirectory.mkdirs();
        }

        mPath = USB_DATABASE_DIRECTORY;
        // Building the helper does not open the database; the file is opened on the first
        // getReadableDatabase or getWritableDatabase call.
        mUsbDBHelper = new UsbDBHelper(mContext, mPath);
    }

    /**
     * The cursor is closed before the database it reads from. Either argument may be null, which
     * covers an open that failed or a call that uses no cursor.
     */
    private static void close(Cursor cursor, SQLiteDatabase sqliteDB) {
        if (cursor != null) {
            cursor.close();
        }

        if (sqliteDB != null) {
            sqliteDB.close();
        }
    }

    /**
     * 获去应用程序usb_control_block表中保存的相应的设备句柄数
     * @return
     */
    public int getUsbControlBlockItemsCount() {
        Cursor cursor = null;
        SQLiteDatabase sqliteDB = null;
        int count = 0;
        try {
            sqliteDB = mUsbDBHelper.getReadableDatabase();
            // Selecting COUNT(1) always returns one row with one column. For example, three stored
            // pairs give a cursor holding the single value 3.
            cursor = sqliteDB.query(UsbDBHelper.TABLE_USB_CONTROL_BLOCK,
                    new String[]{"COUNT(1)"},
                    // 查询条件
                    null,
                    // 条件参数
                    null,
                    // 分组属性
                    null,
                    // 过滤属性
                    null,
                    // 排列属性
                    null);
            cursor.moveToFirst();
            count = cursor.getInt(0);
            Log.d(TAG, "get UsbControlBlock devices count:" + count);
        } catch (Exception e) {
            e.printStackTrace();
            // An error reports 0, the same value as an empty table. The finally block still closes
            // the cursor and the database after this return.
            return 0;
        } finally {
            close(cursor, sqliteDB);
        }
        return count;
    }

    /**
     * 是否有已保存的相应的设备句柄
     * @return
     */
    public boolean hasUsbControlBlockItems() {
        // The result is false both for an empty table and for a failed count.
        int count = getUsbControlBlockItemsCount();
        return count > 0;
    }

    /**
     * 重建usb_control_block表数据链表
     * @return List<UsbId>
     */
    public List<UsbId> buildUsbControlBlockItems() {
        List<UsbId> itemsList = new ArrayList<UsbId>();
        Cursor cursor = null;
        SQLiteDatabase sqliteDB = null;
        try {
            sqliteDB = mUsbDBHelper.getReadableDatabase();
            cursor = sqliteDB.query(UsbDBHelper.TABLE_USB_CONTROL_BLOCK,
                    UsbDBHelper.TABLE_USB_CONTROL_BLOCK_COLUMNS,
                    // 查询条件
                    null,
                    // 条件参数
                    null,
                    // 分组属性
                    null,
                    // 过滤属性
                    null,
                    // 排列属性
                    null);
            // There is no ORDER BY, so rows come back in whatever order SQLite returns them. vid
            // is read from index 0 and pid from index 1, following the column order in the helper.
            while (cursor.moveToNext()) {
                int vid = cursor.getInt(0);
                int pid = cursor.getInt(1);
                UsbId usbId = new UsbId(vid, pid);
                itemsList.add(usbId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // 如果有异常数据则清除已经加载的数据集
            itemsList.clear();
        } finally {
            close(cursor, sqliteDB);
        }
        return itemsList;
    }

    /**
     * 删除当前具体的usb_control_block记录
     * @param usbId
     * @return affectedRows
     */
    public int deleteUsbControlBlockItem(UsbId usbId) {
        SQLiteDatabase sqliteDB = null;
        // The value stays -1 only when an exception happens, because a delete that matches no row
        // returns 0. The usbId is first read inside the try, so a null usbId is caught here and
        // reported as -1.
        int effectRowsCount = -1;
        try {
            sqliteDB = mUsbDBHelper.getWritableDatabase();
            // vid and pid are formatted with %d in Locale.US, so the clause holds only ASCII digits
            // whatever the device's locale. Every row with that pair is deleted.
            effectRowsCount = sqliteDB.delete(UsbDBHelper.TABLE_USB_CONTROL_BLOCK,
                    // where 子句
                    String.format(Locale.US, " vid=%d and pid=%d " , usbId.getVid(), usbId.getPid()),
                    // where 子句中占位符的值
                    null);
            Log.d(TAG, String.format("delete current UsbControlBlock record vid=%d,pid=%d, effectRows=%d",
                    usbId.getVid(), usbId.getPid(), effectRowsCount));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(null, sqliteDB);
        }
        return effectRowsCount;
    }

    /**
     * 需要保存当前具体的usb_control_block记录
     * @param usbId
     * @return
     */
    public long addUsbControlBlockItem(UsbId usbId) {
        SQLiteDatabase sqliteDB = null;
        long newRowId = -1;
        ContentValues values = new ContentValues();
        // The values are filled in before the try, so a null usbId throws NullPointerException to
        // the caller instead of returning -1.
        values.put(UsbDBHelper.TABLE_USB_CONTROL_BLOCK_VID_COL, usbId.getVid());
        values.put(UsbDBHelper.TABLE_USB_CONTROL_BLOCK_PID_COL, usbId.getPid());
        try {
            sqliteDB = mUsbDBHelper.getWritableDatabase();
            // Returns the new row id, or -1 on failure or an ignored conflict: a pair already
            // stored adds no row.
            newRowId = sqliteDB.insertWithOnConflict(UsbDBHelper.TABLE_USB_CONTROL_BLOCK,
                    null,
                    // 需要插入到数据表中的数据项列表
                    values,
                    // 当数据项有冲突时就忽略
                    SQLiteDatabase.CONFLICT_IGNORE
            );
            Log.d(TAG, String.format("insert current UsbControlBlock record vid=%d,pid=%d, new Row id=%d",
                    usbId.getVid(), usbId.getPid(), newRowId));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close(null, sqliteDB);
        }
        return newRowId;
    }

}
