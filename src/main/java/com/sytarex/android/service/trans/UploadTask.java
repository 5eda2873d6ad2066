/*
 * Row model and schema for the upload table. The static column sets are handed to the AbsData
 * base, grouped by value kind, whenever a row is built from a cursor. BUILDER creates the matching
 * table under the same names. getContentUri gives the table's URI under the main provider, which
 * the provider, the service and the notifier all use.
 */
package com.sytarex.android.service.trans;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.sytarex.android.service.provider.AbsData;
import com.sytarex.android.service.provider.DatabaseHelper;
import com.sytarex.android.service.provider.SytarexProvider;
import com.sytarex.utils.SQLUtility;

import java.util.HashSet;

public class UploadTask extends AbsData implements IVideoDefines {

    public static final int DATABASE_VERSION = 3;
    public static final String DATABASE = "video.db";
    public static final String TABLE_NAME = "video";
    public static final String CONTENT_NAME = "video";
    private static final String TAG_DIVIDER = ":";
    private static final String LOG_TAG = "Video";
    private static final String ID = "_id";

    /**
     * _id is in the int set as well, so the row id is handled as an int.
     */
    private static final HashSet<String> COLUMNS_INT = new HashSet<String>();
    private static final HashSet<String> COLUMNS_STR = new HashSet<String>();
    private static final HashSet<String> COLUMNS_LONG = new HashSet<String>();
    /**
     * No boolean columns; this set stays empty.
     */
    private static final HashSet<String> COLUMNS_BOOL = new HashSet<String>();
    private static Uri sContentUri = null;

    static {
        COLUMNS_INT.add(ID);
        COLUMNS_INT.add(STATUS);
        COLUMNS_INT.add(DEST_STATUS);
        COLUMNS_INT.add(NET_TYPE);
        COLUMNS_INT.add(ERROR_CODE);

        COLUMNS_STR.add(QUESTION_ID);
        COLUMNS_STR.add(INTERVIEW_ID);
        COLUMNS_STR.add(PATH);
        COLUMNS_STR.add(TITLE);

        COLUMNS_LONG.add(CURRENT_SIZE);
        COLUMNS_LONG.add(SIZE);
        COLUMNS_LONG.add(FILE_SIZE);
        COLUMNS_LONG.add(CREATE_TIME);
    }

    public static final DatabaseHelper.DBBuilder BUILDER = new DatabaseHelper.AbsDBBuilder(TABLE_NAME) {

        @Override
        public boolean updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Returns false for every version change and runs no migration steps.
            return false;
        }

        @Override
        public void createTable(Context context, SQLiteDatabase db) {
            StringBuilder builder = new StringBuilder();

            // Each column created here also appears in one of the static sets of the matching
            // kind: INTEGER for the int set, TEXT for the string set and LONG for the long set.
            builder.append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            builder.append(STATUS).append(" INTEGER , ");
            builder.append(DEST_STATUS).append(" INTEGER , ");
            builder.append(NET_TYPE).append(" INTEGER, ");
            builder.append(ERROR_CODE).append(" INTEGER, ");

            builder.append(QUESTION_ID).append(" TEXT , ");
            builder.append(INTERVIEW_ID).append(" TEXT , ");
            builder.append(PATH).append(" TEXT ,");
            builder.append(TITLE).append(" TEXT ,");

            builder.append(FILE_SIZE).append(" LONG, ");
            builder.append(SIZE).append(" LONG, ");
            builder.append(CURRENT_SIZE).append(" LONG, ");
            builder.append(CREATE_TIME).append(" LONG ");

            SQLUtility.createTable(db, TABLE_NAME, builder.toString());
        }
    };

    public static Uri getContentUri() {
        // Built on the first call from SytarexProvider's URI plus "video", then reused.
        if (sContentUri == null) {
            sContentUri = Uri.withAppendedPath(SytarexProvider.getContentUri(), CONTENT_NAME);
        }
        return sContentUri;
    }

    public UploadTask(Cursor cursor) {
        super(cursor, true, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
    }

    @Override
    protected Uri getBaseUri() {
        return getContentUri();
    }

    /**
     * These overrides only forward to AbsData.
     */
    @Override
    public void setInt(String name, int value) {
        super.setInt(name, value);
    }

    @Override
    public void setString(String name, String value) {
        super.setString(name, value);
    }

    @Override
    public void setLong(String name, long value) {
        super.setLong(name, value);
    }
}
