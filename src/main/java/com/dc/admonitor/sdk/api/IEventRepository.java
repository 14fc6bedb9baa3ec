package com.dc.admonitor.sdk.api;

import java.util.List;

/**
 * Keeps the events that are not sent yet.
 */
public interface IEventRepository {
    void save(IEvent event);

    void remove(IEvent event);

    /**
     * Returns the events saved and not yet removed.
     */
    List<IEvent> getEvents();
}
