/*
 * Holds one row copied out of a cursor as a map of column to value, typed per column by the sets
 * the subclass passes, and lets subclasses change values that commitChange later sends as an
 * update. Reads go through a synchronized lookup, and setters write to both the row map and the
 * pending-change map, so the object always shows its latest values even before they are committed.
 * The row Uri comes from getBaseUri plus the _ID column.
 */
package com.sytarex.android.service.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Set;

/**
 * One row of a table. The column sets say which cursor getter reads each column (other columns
 * are read as text). The row is read at once (every subclass asks for a copy), so the cursor may
 * move on. Setters keep the value and mark it changed until commitChange writes the changes to
 * the row's Uri.
 */
public abstract class AbsData implements BaseColumns {

    /** The copied row and every value set since. */
    private final ContentValues mValues = new ContentValues();
    /** Values set and not yet committed. */
    private final ContentValues mChanges = new ContentValues();

    protected AbsData(Cursor cursor, boolean copy, Set<String> strColumns, Set<String> intColumns,
            Set<String> longColumns, Set<String> boolColumns) {
        // Bool columns are read with getInt like int columns; a column in none of the sets falls
        // through to getString.
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String name = cursor.getColumnName(i);
            if (cursor.isNull(i)) {
                mValues.putNull(name);
            } else if (intColumns.contains(name) || boolColumns.contains(name)) {
                mValues.put(name, cursor.getInt(i));
            } else if (longColumns.contains(name)) {
                mValues.put(name, cursor.getLong(i));
            } else {
                mValues.put(name, cursor.getString(i));
            }
        }
    }

    /**
     * The table's Uri; a row's Uri is this with its id appended.
     */
    protected abstract Uri getBaseUri();

    private synchronized Object getValue(String column) {
        return mValues.get(column);
    }

    public String getString(String column) {
        Object value = getValue(column);
        return value == null ? null : value.toString();
    }

    /**
     * 0 for a missing or null column.
     */
    public int getInt(String column) {
        Object value = getValue(column);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        // Text values are parsed, so a non-numeric string throws NumberFormatException; a stored
        // long is narrowed by intValue.
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    /**
     * 0 for a missing or null column.
     */
    public long getLong(String column) {
        Object value = getValue(column);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null ? 0 : Long.parseLong(value.toString());
    }

    /**
     * Reads _ID through getInt, so a missing id gives 0 and the row Uri then ends in 0.
     */
    public int getId() {
        return getInt(_ID);
    }

    protected synchronized void setInt(String column, int value) {
        mValues.put(column, value);
        mChanges.put(column, value);
    }

    protected synchronized void setLong(String column, long value) {
        mValues.put(column, value);
        mChanges.put(column, value);
    }

    protected synchronized void setString(String column, String value) {
        mValues.put(column, value);
        mChanges.put(column, value);
    }

    public synchronized boolean needCommitChange() {
        return mChanges.size() > 0;
    }

    /**
     * Writes the changed columns to this row through the resolver and returns the rows updated.
     */
    public int commitChange(ContentResolver resolver) {
        ContentValues changes;
        // The pending changes are copied and cleared under the lock, so a value set after this
        // point goes into the next commit rather than being lost from both; the update itself runs
        // outside the lock.
        synchronized (this) {
            if (mChanges.size() == 0) {
                return 0;
            }
            changes = new ContentValues(mChanges);
            mChanges.clear();
        }
        return resolver.update(ContentUris.withAppendedId(getBaseUri(), getId()), changes, null, null);
    }
}
