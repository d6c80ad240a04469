package com.lanrizo.theorytest.db.dbassethelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * The library's asset helper with replace-on-upgrade: an existing file older than the given version is
 * replaced by the asset. After such a replacement, once the open has finished,
 * onDatabaseReplaced(Context) is called once so that a subclass can re-apply what the old file held.
 */
public class SQLiteAssetHelper extends com.readystatesoftware.sqliteasset.SQLiteAssetHelper {

    private final Context context;
    private final String databaseFile;
    private final int version;
    private boolean opened = false;

    public SQLiteAssetHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
        this.databaseFile = context.getApplicationInfo().dataDir + "/databases/" + name;
        this.version = version;
        setForcedUpgrade();
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        if (opened) {
            return super.getWritableDatabase();
        }
        int oldVersion = 0;
        if (new File(databaseFile).exists()) {
            SQLiteDatabase old = SQLiteDatabase.openDatabase(databaseFile, null, SQLiteDatabase.OPEN_READONLY);
            oldVersion = old.getVersion();
            old.close();
        }
        SQLiteDatabase db = super.getWritableDatabase();
        opened = true;
        if (oldVersion > 0 && oldVersion < version) {
            onDatabaseReplaced(context);
        }
        return db;
    }

    /** Called once after an existing older database file was replaced by the asset. */
    public void onDatabaseReplaced(Context context) {
    }
}
