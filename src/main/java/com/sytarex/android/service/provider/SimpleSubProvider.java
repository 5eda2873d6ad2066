/*
 * Serves one table from the data class's own database file, reading its table, path, database
 * name, version and builder by reflection from the data class's public static fields. The parent
 * provider routes calls here with the database from getDatabase; query adds an _id condition for
 * item Uris, insert builds the new row's Uri under this path, and update and delete pass the
 * caller's selection straight through.
 */
package com.sytarex.android.service.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.sytarex.utils.SQLUtility;

/**
 * Serves one table from its own database. The data class names them in its static fields:
 * TABLE_NAME, CONTENT_NAME (the path), DATABASE, DATABASE_VERSION and BUILDER.
 * Only query narrows an item Uri to its row; subclasses do so for update and delete.
 */
public class SimpleSubProvider<T extends ContentProvider> extends AbsSubProvider<T> {

    private final String mTable;
    private final Uri mContentUri;
    private final DatabaseHelper mHelper;

    public SimpleSubProvider(T parent, String authority, Class<? extends AbsData> dataClass,
            boolean withItemUri) {
        super(parent, authority, (String) staticField(dataClass, "CONTENT_NAME"), withItemUri);
        mTable = (String) staticField(dataClass, "TABLE_NAME");
        mContentUri = Uri.parse("content://" + authority + "/" + getName());
        mHelper = new DatabaseHelper(mContext, (String) staticField(dataClass, "DATABASE"),
                (Integer) staticField(dataClass, "DATABASE_VERSION"),
                (DatabaseHelper.DBBuilder) staticField(dataClass, "BUILDER"));
    }

    /**
     * getField finds public fields only, and get(null) works only for static ones; any failure,
     * including a missing field, becomes an IllegalArgumentException naming the class.
     */
    private static Object staticField(Class<?> clazz, String name) {
        try {
            return clazz.getField(name).get(null);
        } catch (Exception e) {
            throw new IllegalArgumentException(clazz.getName() + " has no public static " + name, e);
        }
    }

    @Override
    public SQLiteDatabase getDatabase() {
        // SQLiteOpenHelper keeps the opened database, so the first call creates or upgrades the
        // file and later calls reuse it.
        return mHelper.getWritableDatabase();
    }

    @Override
    public Cursor query(SQLiteDatabase db, int match, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sort) {
        if (match == MATCH_ITEM) {
            // The row id from the Uri goes ahead of the caller's arguments: for .../video/7 with
            // args {"x"} the array becomes {"7", "x"}.
            selection = SQLUtility.and(_ID + "=?", selection);
            String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
            args[0] = String.valueOf(ContentUris.parseId(uri));
            if (selectionArgs != null) {
                System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
            }
            selectionArgs = args;
        }
        return db.query(mTable, projection, selection, selectionArgs, null, null, sort);
    }

    /**
     * Returns the new row's Uri, or null when the insert failed.
     */
    @Override
    public Uri insert(SQLiteDatabase db, int match, Uri uri, ContentValues values) {
        long id = db.insert(mTable, null, values);
        return id < 0 ? null : ContentUris.withAppendedId(mContentUri, id);
    }

    @Override
    public int update(SQLiteDatabase db, int match, Uri uri, ContentValues values,
            String selection, String[] selectionArgs) {
        return db.update(mTable, values, selection, selectionArgs);
    }

    @Override
    public int delete(SQLiteDatabase db, int match, Uri uri, String selection,
            String[] selectionArgs) {
        return db.delete(mTable, selection, selectionArgs);
    }
}
