/*
 * Row model and schema for the interview table. The static column-name sets tell the AbsData base
 * which columns to read as strings or ints. BUILDER creates the SQLite table through SQLUtility,
 * and getContentUri derives the table's content URI from SytarexProvider's. InterviewProvider and
 * OfflineInterviewService use these to read and write interview rows.
 */
package com.sytarex.android.service.offline;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.sytarex.android.service.provider.AbsData;
import com.sytarex.android.service.provider.DatabaseHelper;
import com.sytarex.android.service.provider.SytarexProvider;
import com.sytarex.utils.SQLUtility;

import java.util.HashSet;

public class Interview extends AbsData implements IInterviewDefines {
    private static final String LOG_TAG = "Interview";

    public static final String TABLE_NAME = "interview";
    public static final String DATABASE = TABLE_NAME + ".db";
    public static final String CONTENT_NAME = TABLE_NAME;
    public static final int DATABASE_VERSION = 2;
    private static final String TAG_DIVIDER = ":";
    /**
     * COLUMNS_LONG and COLUMNS_BOOL receive no entries, so END_DATE, which the table declares
     * LONG, is listed among the string columns here.
     */
    private static final HashSet<String> COLUMNS_INT = new HashSet<String>();
    private static final HashSet<String> COLUMNS_STR = new HashSet<String>();
    private static final HashSet<String> COLUMNS_LONG = new HashSet<String>();
    private static final HashSet<String> COLUMNS_BOOL = new HashSet<String>();
    
    /**
     * Built on the first getContentUri call and reused afterwards.
     */
    private static Uri sContentUri = null;

    static {
        COLUMNS_INT.add(_ID);     
        COLUMNS_INT.add(QUESTION_COUNT);
        COLUMNS_INT.add(QUESTION_LENGTH);
        
        COLUMNS_STR.add(TITLE);
        COLUMNS_STR.add(INTERVIEW_ID);
        COLUMNS_STR.add(END_DATE);
        COLUMNS_STR.add(TYPE);
        COLUMNS_STR.add(STATUS);
        COLUMNS_STR.add(POSITION);
        COLUMNS_STR.add(DESCRIPTION);
        COLUMNS_STR.add(COMPANY);
        COLUMNS_STR.add(LOGO);
        COLUMNS_STR.add(CANDIDATE_INTERVIEW_ID);
    }

    public Interview(Cursor cursor) {
        super(cursor, true, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
    }

    @Override
    protected Uri getBaseUri() {
        return getContentUri();
    }
    
    public static Uri getContentUri() {
        if (sContentUri == null) {
            // Appends the segment "interview" to the provider URI, giving a URI of the form
            // .../interview.
            sContentUri = Uri.withAppendedPath(SytarexProvider.getContentUri(), CONTENT_NAME);
        }
        return sContentUri;
    }

    public static final DatabaseHelper.DBBuilder BUILDER = new DatabaseHelper.AbsDBBuilder(TABLE_NAME) {

        @Override
        public void createTable(Context context, SQLiteDatabase db) {
            StringBuilder sql = new StringBuilder();
            // Columns are joined with commas, and the final END_DATE entry has none, because a
            // trailing comma would make the column list invalid SQL.
            sql.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            sql.append(QUESTION_COUNT).append(" int, ");
            sql.append(QUESTION_LENGTH).append(" int, ");
            sql.append(STATUS).append(" TEXT , ");
            sql.append(TITLE).append(" TEXT , ");
            sql.append(INTERVIEW_ID).append(" TEXT , ");
            sql.append(TYPE).append(" TEXT ,");
            sql.append(POSITION).append(" TEXT ,");
            sql.append(DESCRIPTION).append(" TEXT ,");
            sql.append(COMPANY).append(" TEXT ,");
            sql.append(LOGO).append(" TEXT ,");
            sql.append(CANDIDATE_INTERVIEW_ID).append(" TEXT ,");
            // Under SQLite's affinity rules the type name LONG gives NUMERIC affinity, so numeric
            // end dates are stored as numbers.
            sql.append(END_DATE).append(" LONG ");
            
            SQLUtility.createTable(db, CONTENT_NAME, sql.toString());
        }

        @Override
        public boolean updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
            return false;
        }
    };

    /**
     * These overrides only delegate to AbsData, unchanged.
     */
    @Override
    public void setInt(String columnName, int value) {
        super.setInt(columnName, value);
    }

    
    @Override
    public void setString(String columnName, String value) {
        super.setString(columnName, value);
    }
    
    @Override
    public void setLong(String columnName, long value) {
        super.setLong(columnName, value);
    }
}
