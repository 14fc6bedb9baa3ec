/*
 * Opens adMonitor.db at schema version 2 and creates the eventList table that ADDao reads and
 * writes.
 */
package com.dc.admonitor.sdk.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ADSqlite extends SQLiteOpenHelper {

    private static final String DB_NAME = "adMonitor.db"; //数据库名字

    public ADSqlite(Context context) {
        super(context, DB_NAME, null, 2);
    }

    /**
     * 创建eventList表
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Autoincrement keeps row ids from being reused after ADDao deletes rows.
        String str = "create table if not exists eventList (" +
                "id integer primary key autoincrement, " +
                "eventId varchar(10), " +
                "eventName varchar(100), " +
                "jsonStr varchar(200), " +
                "timeStamp varchar(20)" +
                ")";
        db.execSQL(str);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table, discarding every queued event, and then recreates it
        // empty.
        db.execSQL("DROP TABLE IF EXISTS eventList");
        onCreate(db);
    }
}
