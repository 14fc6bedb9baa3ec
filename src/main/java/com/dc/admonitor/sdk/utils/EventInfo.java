/*
 * One row of the eventList table, filled field by field by ADDao.getAllData after the no-arg
 * constructor runs.
 */
package com.dc.admonitor.sdk.utils;

public class EventInfo {
    public int id;
    public String eventId;
    public String eventName;
    public String jsonStr;
    public String timeStamp;

    public EventInfo() {

    }

    public EventInfo(int id, String eventId, String eventName, String jsonStr, String timeStamp) {
        this.id = id;
        this.eventId = eventId;
        this.eventName = eventName;
        this.jsonStr = jsonStr;
        this.timeStamp = timeStamp;
    }
}
