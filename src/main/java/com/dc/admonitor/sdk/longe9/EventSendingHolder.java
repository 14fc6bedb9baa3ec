package com.dc.admonitor.sdk.longe9;

import com.dc.admonitor.sdk.api.IEvent;
import com.dc.admonitor.sdk.api.IEventSendingHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the ids of the events being uploaded; the repository makes new event objects on every
 * read, so events are told apart by their storage id.
 */
public class EventSendingHolder implements IEventSendingHolder {

    /**
     * Holds ids rather than events, so a reread event with the same id is still held. HashSet is
     * not synchronized, so use it from one thread or guard it outside.
     */
    private final Set<Integer> mSending = new HashSet<>();

    @Override
    public List<IEvent> filter(List<IEvent> events) {
        List<IEvent> list = new ArrayList<>();
        for (IEvent event : events) {
            // Keeps the input order. An empty list gives an empty list.
            if (!mSending.contains(event.getId())) {
                list.add(event);
            }
        }
        return list;
    }

    @Override
    public void add(IEvent event) {
        mSending.add(event.getId());
    }

    @Override
    public void remove(IEvent event) {
        mSending.remove(event.getId());
    }
}
