/*
 * Sub-provider for the upload table that adds side effects to the generic row operations. Query
 * cursors watch the table's content URI, and a successful insert starts SytarexService with the
 * add event and the new row's URI. Update and delete narrow single-row URIs to their id. Delete
 * also removes each matched row's video file before deleting the rows, and each successful insert
 * and every update and delete sends a change notification.
 */
package com.sytarex.android.service.trans;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import com.sytarex.android.service.SytarexService;
import com.sytarex.android.service.provider.SytarexProvider;
import com.sytarex.android.service.provider.SimpleSubProvider;
import com.sytarex.utils.MoreCloseables;
import com.sytarex.utils.SQLUtility;

import java.io.File;

public class UploadProvider extends SimpleSubProvider<SytarexProvider> implements IUploadServiceDef {

    private static final String LOG_TAG = "VideoProvider";

    public UploadProvider(SytarexProvider parent, String root) {
        super(parent, root, UploadTask.class, true);
    }

    /**
     * Delivers the action to SytarexService through startService, adding the bundle's extras when
     * one is given.
     */
    private void sendAction(String action, Bundle data) {
        Intent intent = new Intent(mContext, SytarexService.class);
        intent.setAction(action);
        if (data != null) {
            intent.putExtras(data);
        }
        mContext.startService(intent);
    }

    @Override
    public Cursor query(SQLiteDatabase db, int type, Uri uri, String[] projection, String select,
            String[] selectArgs, String orderBy) {
        Cursor ret = super.query(db, type, uri, projection, select, selectArgs, orderBy);
        if (ret != null) {
            // Ties the cursor to the whole table URI, so a change to any row notifies every open
            // query.
            ret.setNotificationUri(mResolver, UploadTask.getContentUri());
        }
        return ret;
    }

    @Override
    public Uri insert(SQLiteDatabase db, int type, Uri uri, ContentValues values) {
        Uri ret = super.insert(db, type, uri, values);
        // Runs only after a row was created; a null result starts nothing and notifies no one.
        if (ret != null) {
            Bundle data = new Bundle();
            data.putParcelable(EXTRA_VIDEO_URL, ret);
            sendAction(EVENT_ADD_VIDEO, data);
            mResolver.notifyChange(ret, null, false);
        }
        return ret;
    }

    @Override
    public int update(SQLiteDatabase db, int type, Uri uri, ContentValues values, String select,
            String[] selectArgs) {
        // SQLUtility.and combines an _id condition taken from the URI's last segment with the
        // caller's selection.
        if (type == MATCH_ITEM) {
            long id = ContentUris.parseId(uri);
            select = SQLUtility.and(_ID + "=" + id, select);
        }
        int ret = super.update(db, type, uri, values, select, selectArgs);
        Uri uploadUri = UploadTask.getContentUri();
        // Notifies the table URI even when no row changed.
        mResolver.notifyChange(uploadUri, null, false);
        return ret;
    }

    @Override
    public int delete(SQLiteDatabase db, int type, Uri uri, String select, String[] selectArgs) {
        if (type == MATCH_ITEM) {
            long id = ContentUris.parseId(uri);
            select = SQLUtility.and(_ID + "=" + id, select);
        }
        // delete the video files of the rows being removed
        Cursor c = query(db, type, uri, null, select, selectArgs, null);
        // The file pass runs before the row delete, because after it the paths could no longer be
        // read.
        while (c.moveToNext()) {
            UploadTask video = new UploadTask(c);
            String path = video.getString(IVideoDefines.PATH);
            new File(path).delete();
        }
        MoreCloseables.closeQuietly(LOG_TAG, c);
        int ret = super.delete(db, type, uri, select, selectArgs);
        Uri uploadUri = UploadTask.getContentUri();
        mResolver.notifyChange(uploadUri, null, false);
        return ret;
    }

}
