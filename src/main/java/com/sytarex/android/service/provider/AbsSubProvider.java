/*
 * Routes Uris for one path name to a concrete table handler: the constructor registers the path
 * and, optionally, its numeric item form in a UriMatcher, and subclasses supply the database and
 * the four data operations. The parent provider looks a sub-provider up by name, checks match,
 * then passes getDatabase() and the match code into each operation.
 */
package com.sytarex.android.service.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * One path of the main provider: content://authority/name (MATCH_ALL) and, when it has item Uris,
 * content://authority/name/# (MATCH_ITEM). The main provider hands each call the sub-provider's
 * database and the match of the Uri.
 */
public abstract class AbsSubProvider<T extends ContentProvider> implements BaseColumns {

    public static final int MATCH_ALL = 1;
    public static final int MATCH_ITEM = 2;

    protected final Context mContext;
    protected final ContentResolver mResolver;
    private final String mName;
    /**
     * Starts at NO_MATCH, so any Uri not registered below matches as -1, which the provider treats
     * as unknown.
     */
    private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    public AbsSubProvider(T parent, String authority, String name, boolean withItemUri) {
        mContext = parent.getContext();
        mResolver = mContext.getContentResolver();
        mName = name;
        mMatcher.addURI(authority, name, MATCH_ALL);
        if (withItemUri) {
            // The # wildcard takes only digits, so an item Uri must end in a numeric id such as
            // name/12.
            mMatcher.addURI(authority, name + "/#", MATCH_ITEM);
        }
    }

    /**
     * The first path segment this sub-provider serves.
     */
    public String getName() {
        return mName;
    }

    /**
     * MATCH_ALL, MATCH_ITEM or UriMatcher.NO_MATCH.
     */
    public int match(Uri uri) {
        return mMatcher.match(uri);
    }

    public abstract SQLiteDatabase getDatabase();

    /**
     * Here match is MATCH_ALL or MATCH_ITEM, since the provider rejects unmatched Uris before
     * calling.
     */
    public abstract Cursor query(SQLiteDatabase db, int match, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sort);

    public abstract Uri insert(SQLiteDatabase db, int match, Uri uri, ContentValues values);

    public abstract int update(SQLiteDatabase db, int match, Uri uri, ContentValues values,
            String selection, String[] selectionArgs);

    public abstract int delete(SQLiteDatabase db, int match, Uri uri, String selection,
            String[] selectionArgs);
}
