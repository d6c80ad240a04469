package com.lanrizo.hptlibrary.db.dbassethelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The sqliteasset library's helper with replace-on-upgrade: an existing file older than the given
 * version is replaced by the asset.
 */
public class SQLiteAssetHelper extends com.readystatesoftware.sqliteasset.SQLiteAssetHelper {

    public SQLiteAssetHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        setForcedUpgrade();
    }
}
