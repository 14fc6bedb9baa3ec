/*
 * Stores tracking events in the eventList SQLite table that ADSqlite creates, and reads, counts
 * and deletes them by row id. Every method opens its own database handle from the helper and
 * closes it in finally, so no connection outlives a call and the methods share no state besides
 * the helper. Failures are logged and turned into return values (false, null or -1) rather than
 * thrown.
 */
package com.dc.admonitor.sdk.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class ADDao {
    private String TAG = "adDao";
    private ADSqlite mADSqlite;
    private String TABLE_NAME = "eventList";
    /**
     * Column names in the order getAllData reads them; they must match the schema in
     * ADSqlite.onCreate.
     */
    private final String[] ORDER_COLUMNS = new String[]{"id", "eventId", "eventName", "jsonStr", "timeStamp"};

    public ADDao(Context context) {
        mADSqlite = new ADSqlite(context);
    }

    /**
     * Returns true only when COUNT(id) is above zero; a query error also yields false, so callers
     * cannot tell an empty table from a failed read.
     */
    public boolean isDataExist() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = mADSqlite.getReadableDatabase();
            cursor = db.query(TABLE_NAME, new String[]{"COUNT(id)"}, null, null, null, null, null);
            int count = 0;
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            if (count > 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            Log.e(TAG, "" + e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Returns null, not an empty list, both when the table has no rows and when the query fails,
     * so callers must null-check; with three rows the list is presized to 3 and filled in cursor
     * order.
     */
    public List<EventInfo> getAllData() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        List<EventInfo> list = null;
        try {
            db = mADSqlite.getReadableDatabase();
            cursor = db.query(TABLE_NAME, ORDER_COLUMNS, null, null, null, null, null);
            if (cursor.getCount() > 0) {
                list = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    EventInfo eventInfo = new EventInfo();
                    eventInfo.id = cursor.getInt(cursor.getColumnIndex(ORDER_COLUMNS[0]));
                    eventInfo.eventId = cursor.getString(cursor.getColumnIndex(ORDER_COLUMNS[1]));
                    eventInfo.eventName = cursor.getString(cursor.getColumnIndex(ORDER_COLUMNS[2]));
                    eventInfo.jsonStr = cursor.getString(cursor.getColumnIndex(ORDER_COLUMNS[3]));
                    eventInfo.timeStamp = cursor.getString(cursor.getColumnIndex(ORDER_COLUMNS[4]));
                    list.add(eventInfo);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "" + e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return list;
    }

    /**
     * Returns the new autoincrement row id cast to int, or -1 if anything throws; insertOrThrow
     * raises an exception instead of returning -1, so the catch is the only path to -1.
     */
    public int insertData(String eventId, String eventName, String jsonStr, String timeStamp) {
        int insertId;
        SQLiteDatabase db = null;
        try {
            db = mADSqlite.getWritableDatabase();
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("eventId", eventId);
            values.put("eventName", eventName);
            values.put("jsonStr", jsonStr);
            values.put("timeStamp", timeStamp);
            insertId = (int) db.insertOrThrow(TABLE_NAME, null, values);
            // Marking success before endTransaction runs in finally commits the insert; an
            // exception skips this line, so endTransaction rolls the insert back.
            db.setTransactionSuccessful();
            return insertId;
        } catch (Exception e) {
            Log.i(TAG, "" + e);
            return -1;
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Returns true whenever no exception occurs, even if no row had this id, because the row count
     * from delete is not checked.
     */
    public boolean deleteData(int id) {
        SQLiteDatabase db = null;
        try {
            db = mADSqlite.getWritableDatabase();
            db.beginTransaction();
            db.delete(TABLE_NAME, "id = ?", new String[]{Integer.toString(id)});
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "" + e);
            return false;
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }
}
