/*
 * Keeps a capped list of search keywords in a local table and never stores the same keyword twice
 * under a case-insensitive match. Each public method opens a new SearchHistoryDb into the shared
 * static dbHelper, does its work and then closes it, so calls running at the same time would share
 * one helper. saveSearch scans the stored rows, drops one row once the cap is reached and then
 * inserts.
 */
package com.elmetia.collection.detail;

import android.content.Context;
import android.database.Cursor;

import com.elmetia.model.HistoryRecord;

import java.util.ArrayList;

public class SearchHistory {
    private static SearchHistoryDb dbHelper;
    private static int maxHistory = 10;

    public static void saveSearch(Context con, HistoryRecord searchInfo) {

        dbHelper = new SearchHistoryDb(con);
        dbHelper.open();

        boolean duplicate = false;
        Cursor sc = dbHelper.query();

        sc.moveToFirst();
        while (!sc.isAfterLast()) {
            String search_info = sc.getString(sc
                    .getColumnIndex("search_info"));
            // Matching ignores case, so saving "Cat" while "cat" is stored inserts nothing and
            // leaves the existing row where it was.
            if (search_info.equalsIgnoreCase(searchInfo.keyword)) {
                duplicate = true;
                break;
            }
            sc.moveToNext();
        }
        if (!duplicate) {
            // The count covers every stored row, so with 10 stored one row is removed and the
            // insert brings the total back to 10.
            if (sc.getCount() >= maxHistory) {
                trimOldest(dbHelper, con);
            }
            dbHelper.insert(searchInfo);
        }
        sc.close();
        dbHelper.close();

    }


    public static ArrayList<HistoryRecord> loadSearches(Context con) {
        dbHelper = new SearchHistoryDb(con);
        dbHelper.open();
        ArrayList<HistoryRecord> infoData = new ArrayList<HistoryRecord>();
        Cursor sc = dbHelper.query();
        // An empty table returns the new empty list without walking the cursor.
        ArrayList<HistoryRecord> result = sc.getCount() > 0 ? readCursor(infoData, sc) : infoData;
        sc.close();
        dbHelper.close();
        return result;
    }

    private static ArrayList<HistoryRecord> readCursor(
            ArrayList<HistoryRecord> infoData, Cursor sc) {
        sc.moveToFirst();
        while (!sc.isAfterLast()) {
            HistoryRecord record = new HistoryRecord();
            record.keyword = sc.getString(sc.getColumnIndex("search_info"));
            infoData.add(record);
            sc.moveToNext();
        }
        return infoData;
    }

    // Deletes the first row returned by the query to make room for a new entry.
    private static void trimOldest(SearchHistoryDb db, Context con) {
        Cursor sc = db.query();
        // On an empty table moveToFirst returns false and nothing is deleted.
        if (sc.moveToFirst()) {
            db.delete(sc.getInt(sc.getColumnIndex("_id")));
        }
        sc.close();
    }

    public static void clearSearches(Context con) {
        dbHelper = new SearchHistoryDb(con);
        dbHelper.open();
        dbHelper.clear();
        dbHelper.close();
    }
}
