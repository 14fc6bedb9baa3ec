package com.dc.admonitor.sdk.api;

import java.util.List;

/**
 * Holds the events that are being uploaded.
 */
public interface IEventSendingHolder {
    /** Returns the events of the list that it does not hold. */
    List<IEvent> filter(List<IEvent> events);

    /**
     * Marks the event as uploading until remove. Until then, filter skips it.
     */
    void add(IEvent event);

    void remove(IEvent event);
}
