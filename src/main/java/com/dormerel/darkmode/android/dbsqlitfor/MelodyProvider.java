/*
 * Stores account rows in a single SQLite table in melody.db; MelodyService reads the enabled ones
 * from it. Every operation goes to that table whatever Uri is passed, so only the selection picks
 * rows.
 */
package com.dormerel.darkmode.android.dbsqlitfor;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Holds the XMPP accounts: jid, password, and enabled (1 or 0).
 */
public class MelodyProvider extends ContentProvider {
    /**
     * MelodyService queries this Uri; its authority must match the provider's declared authority.
     */
    public static final Uri ACCOUNTS_URI = Uri.parse("content://com.dormerel.darkmode.provider/accounts");
    private static final String ACCOUNTS = "accounts";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // The database is at version 1 and onUpgrade is empty, so raising the version leaves the
        // existing table unchanged.
        helper = new SQLiteOpenHelper(getContext(), "melody.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "jid TEXT NOT NULL, password TEXT, enabled INTEGER NOT NULL DEFAULT 1)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No grouping is used; a null projection returns all four columns.
        return helper.getReadableDatabase().query(ACCOUNTS, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Appends the new row id to the given Uri; SQLiteDatabase.insert returns -1 on failure,
        // and that value is then appended.
        return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insert(ACCOUNTS, null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(ACCOUNTS, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(ACCOUNTS, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Always a directory type, even for a Uri with an id appended.
        return "vnd.android.cursor.dir/vnd.com.dormerel.darkmode.account";
    }
}
