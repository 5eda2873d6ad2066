/*
 * Opens one SQLite file and leaves table creation and upgrade to its builders, run in the order
 * given to the constructor. On first open onCreate lets each builder create its table; on a
 * version rise onUpgrade asks each builder to migrate and rebuilds any table it cannot.
 */
package com.sytarex.android.service.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite helper whose tables are made by its builders. On a version change, a builder whose
 * updateTable returns false has its table dropped and created afresh.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public interface DBBuilder {
        String getTableName();

        void createTable(Context context, SQLiteDatabase db);

        /**
         * @return true when the table was brought to newVersion in place.
         */
        boolean updateTable(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    public static abstract class AbsDBBuilder implements DBBuilder {
        private final String mTableName;

        public AbsDBBuilder(String tableName) {
            mTableName = tableName;
        }

        @Override
        public String getTableName() {
            return mTableName;
        }
    }

    private final Context mContext;
    private final DBBuilder[] mBuilders;

    public DatabaseHelper(Context context, String name, int version, DBBuilder... builders) {
        super(context, name, null, version);
        mContext = context;
        mBuilders = builders;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (DBBuilder builder : mBuilders) {
            builder.createTable(mContext, db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (DBBuilder builder : mBuilders) {
            // A false result drops the table with all its rows and recreates it empty, so the old
            // data is gone for that table only.
            if (!builder.updateTable(db, oldVersion, newVersion)) {
                // The table name is joined into the SQL text, so it must be a plain table
                // identifier.
                db.execSQL("DROP TABLE IF EXISTS " + builder.getTableName());
                builder.createTable(mContext, db);
            }
        }
    }
}
