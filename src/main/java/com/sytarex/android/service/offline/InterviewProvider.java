/*
 * Serves the interview table through SimpleSubProvider and adds change notification and single-row
 * handling. Query cursors are registered for change notices on their URI, and a successful insert
 * notifies observers of the new row's URI. Update and delete on an item URI restrict the caller's
 * selection to that row's _ID before delegating to the base class.
 */
package com.sytarex.android.service.offline;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import com.sytarex.android.service.provider.SytarexProvider;
import com.sytarex.android.service.provider.SimpleSubProvider;
import com.sytarex.android.service.trans.IUploadServiceDef;
import com.sytarex.utils.MoreCloseables;
import com.sytarex.utils.SQLUtility;

import java.util.ArrayList;

/**
 * Sub-provider serving the interview table under the main SytarexProvider authority.
 */
public class InterviewProvider extends SimpleSubProvider<SytarexProvider>
    implements IUploadServiceDef {
	
	private final static String LOG_TAG = "InterviewProvider";
	
    public InterviewProvider(SytarexProvider mainProvider, String authority) {
        super(mainProvider, authority, Interview.class, true);
    }

    @Override
    public Cursor query(SQLiteDatabase db, int match, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sort) {
        Cursor cursor = super.query(db, match, uri, projection, selection, selectionArgs, sort);
        
        if (null != cursor) {
            // The cursor's observer also covers descendant URIs, so a cursor from .../interview is
            // told when an insert notifies .../interview/5.
            cursor.setNotificationUri(mResolver, uri);
        }

        return cursor;
    }

    @Override
    public Uri insert(SQLiteDatabase db, int match, Uri uri, ContentValues values) {
        Uri res = super.insert(db, match, uri, values);

        if (res != null) {
            Bundle info = new Bundle();
            info.putParcelable("extra_video_url", res);
            mResolver.notifyChange(res, null);
        }

        return res;
    }

    @Override
    public int update(SQLiteDatabase db, int match, Uri uri, ContentValues values,
            String selection, String[] selectionArgs) {
        ArrayList<String> varList = new ArrayList<String>();

        if (match == MATCH_ITEM) {
            // For an item URI ending in 7, the clause "_id=7" is combined through SQLUtility.and
            // with any selection the caller passed.
            long id = ContentUris.parseId(uri);
            StringBuilder buffer = new StringBuilder();
            buffer.append(_ID).append("=").append(id);

            selection = SQLUtility.and(buffer.toString(), selection);
        }

        int res = super.update(db, match, uri, values, selection, selectionArgs);

        return res;
    }

    @Override
    public int delete(SQLiteDatabase db, int match, Uri uri, String selection,
            String[] selectionArgs) {

        // Same narrowing as in update, so deleting an item URI touches only that row.
        if (match == MATCH_ITEM) {
            long id = ContentUris.parseId(uri);
            StringBuilder buffer = new StringBuilder();
            buffer.append(_ID).append("=").append(id);

            selection = SQLUtility.and(buffer.toString(), selection);

        }

        // The cursor from this query is closed at once; only super.delete changes rows.
        Cursor c = query(db, match, uri, null, selection, selectionArgs, null);
        MoreCloseables.closeQuietly(LOG_TAG, c);

        return super.delete(db, match, uri, selection, selectionArgs);
    }
}
