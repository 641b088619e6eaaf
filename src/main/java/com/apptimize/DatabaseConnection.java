/*
 * Wraps an SQLiteDatabase whose rows hold upload entries as JSON text in an "entries" table
 * ordered by id. Callers read, count, insert or delete rows through one connection, then call
 * markSuccessful() and end() so that all those changes are kept or dropped together.
 */
package com.apptimize;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** A transaction on the ConfigTable's entries: changes are kept when markSuccessful() came before end(). */
class DatabaseConnection {
    static final String TAG = DatabaseConnection.class.getSimpleName();
    private final SQLiteDatabase db;

    DatabaseConnection(SQLiteDatabase db) {
        this.db = db;
    }

    /** All stored entries, oldest first; they stay stored until deleted. */
    List<JSONObject> readAll() {
        List<JSONObject> entries = new ArrayList<JSONObject>();
        // Sorting by id gives the rows back in insertion order.
        Cursor cursor = db.query("entries", new String[]{"entry"}, null, null, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                try {
                    entries.add(new JSONObject(cursor.getString(0)));
                } catch (JSONException e) {
                    ApptimizeLogger.warning(TAG, "Unreadable entry skipped", e);
                }
            }
        } finally {
            cursor.close();
        }
        return entries;
    }

    int count() {
        // The row count comes back as a long and is narrowed to int.
        return (int) DatabaseUtils.queryNumEntries(db, "entries");
    }

    void insert(JSONObject entry) {
        ContentValues values = new ContentValues();
        // The entry is stored as its JSON text, and delete() later matches rows on exactly this
        // text.
        values.put("entry", entry.toString());
        db.insert("entries", null, values);
    }

    /** Deletes one stored row for each of the given entries. */
    void delete(List<JSONObject> entries) {
        for (JSONObject entry : entries) {
            // Each list item removes at most one row whose text matches. For example, two equal
            // entries in the list and three equal rows stored delete two rows and leave one.
            db.delete("entries", "id = (SELECT id FROM entries WHERE entry = ? LIMIT 1)", new String[]{entry.toString()});
        }
    }

    void deleteAll() {
        db.delete("entries", null, null);
    }

    void markSuccessful() {
        db.setTransactionSuccessful();
    }

    void end() {
        // Under Android's SQLite transactions, if markSuccessful was not called since the
        // transaction began, every change made in it is rolled back here.
        db.endTransaction();
    }
}
