package com.dc.admonitor.sdk.api;

/**
 * An event to send; its id is its storage row id.
 */
public interface IEvent {
    /**
     * Events are told apart by this id, not by object identity.
     */
    int getId();
}
