/*
 * Defines the SQLite database "sqDb", version 1, whose only table is Favouritem with varchar and
 * text columns; this helper sets up the schema and runs no queries.
 */
package com.melbeno.call.reocrder.recording.calls.free.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FavouritesDbHelper extends SQLiteOpenHelper {

    public FavouritesDbHelper(Context context) {
        super(context, "sqDb", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS makes the statement harmless if the table is already there.
        db.execSQL("CREATE TABLE IF NOT EXISTS Favouritem(number varchar,aplha varchar,duration varchar,date varchar,path TEXT,favTime TEXT,FAVDATe TEXT,today TEXT,num varchar)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change drops Favouritem, losing all its rows, before onCreate recreates it
        // empty.
        db.execSQL("DROP TABLE IF EXISTS Favouritem");
        onCreate(db);
    }
}
