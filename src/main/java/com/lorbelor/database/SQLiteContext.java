/*
 * Makes every database this context opens or locates live in the folder given at construction,
 * while all other calls go to the wrapped base context. Both openOrCreateDatabase overloads
 * resolve the name through getDatabasePath.
 */
package com.lorbelor.database;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Context whose databases live in the given folder instead of the app's private one.
 */
final class SQLiteContext extends ContextWrapper {

    private final String mPath;

    SQLiteContext(Context base, String path) {
        super(base);
        mPath = path;
    }

    @Override
    public File getDatabasePath(String name) {
        // For folder "/data/x" and name "a.db" this yields "/data/x/a.db", and helpers that open
        // databases by name land there too.
        return new File(mPath, name);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory,
                                               DatabaseErrorHandler errorHandler) {
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getPath(), factory, errorHandler);
    }
}
