package com.sytarex.utils;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

public class SQLUtility {

    /**
     * columns is the column list without parentheses, e.g. "_id INTEGER PRIMARY KEY, title TEXT".
     */
    public static void createTable(SQLiteDatabase db, String table, String columns) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + columns + ")");
    }

    /**
     * Joins two selections with AND. An empty one is left out, so and("a=1", null) gives "a=1".
     */
    public static String and(String selection1, String selection2) {
        if (TextUtils.isEmpty(selection1)) {
            return selection2;
        }
        if (TextUtils.isEmpty(selection2)) {
            return selection1;
        }
        return "(" + selection1 + ") AND (" + selection2 + ")";
    }
}
