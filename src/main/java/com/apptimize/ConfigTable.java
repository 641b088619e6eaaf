/*
 * SQLiteOpenHelper at schema version 1 that creates the entries table and hands out transactions
 * on it.
 */
package com.apptimize;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The table of the app's SQLite database that holds the upload entries (one JSON entry a row, in the order stored)
 * until the server has them.
 */
class ConfigTable extends SQLiteOpenHelper {
    static final String TAG = ConfigTable.class.getSimpleName();

    /** name: the database file in the app's database folder. */
    ConfigTable(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT ids are never reused, even after rows are deleted, so ordering by id gives
        // storage order even after clears.
        db.execSQL("CREATE TABLE entries (id INTEGER PRIMARY KEY AUTOINCREMENT, entry TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Begins a transaction on the table; end it with DatabaseConnection.end(). */
    DatabaseConnection open() {
        // Opens or creates the database, which runs onCreate on first use.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        return new DatabaseConnection(db);
    }

    /** Drops every stored entry. */
    void clear() {
        DatabaseConnection connection = open();
        try {
            connection.deleteAll();
            // Skipped when deleteAll throws; the finally below still ends the transaction.
            connection.markSuccessful();
        } finally {
            connection.end();
        }
    }
}
