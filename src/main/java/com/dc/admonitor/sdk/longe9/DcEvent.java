/*
 * Value holder for one monitored event: caller-supplied identifier, name, extra payload, seconds
 * timestamp, and the integer row id from storage. id stays 0 until EventRepository calls setId on
 * save or load, and remove deletes by that id.
 */
package com.dc.admonitor.sdk.longe9;

import com.dc.admonitor.sdk.api.IEvent;

public class DcEvent implements IEvent {

    private int id;
    private String eventId;
    private String eventName;
    private String extra;
    private String timeStamp;

    public DcEvent(String eventId, String eventName, String extra, String timeStamp){
        this.eventId = eventId;
        this.eventName = eventName;
        this.extra = extra;
        this.timeStamp = timeStamp;
    }

    public String getEventId() {
        return eventId;
    }

    public String getEventName(){
        return eventName;
    }

    public String getExtra(){
        return extra;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return "id:" + id + ", eventId:" + eventId + ", eventName:" + eventName + ", extra:" + extra + ", timeStamp:" + timeStamp;
    }
}
