package com.elmetia.collection.detail;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elmetia.model.HistoryRecord;

/** The searched keywords on the device: one row (_id, search_info) per keyword, oldest first. */
public class SearchHistoryDb extends SQLiteOpenHelper {
    private static final String TABLE = "search_history";
    private SQLiteDatabase db;

    public SearchHistoryDb(Context context) {
        super(context, "elmetia_search_history.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, search_info TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    public void open() {
        db = getWritableDatabase();
    }

    public Cursor query() {
        return db.query(TABLE, new String[] { "_id", "search_info" }, null, null, null, null, "_id ASC");
    }

    public void insert(HistoryRecord record) {
        ContentValues values = new ContentValues();
        values.put("search_info", record.keyword);
        db.insert(TABLE, null, values);
    }

    public void delete(int id) {
        db.delete(TABLE, "_id = ?", new String[] { String.valueOf(id) });
    }

    public void clear() {
        db.delete(TABLE, null, null);
    }
}
