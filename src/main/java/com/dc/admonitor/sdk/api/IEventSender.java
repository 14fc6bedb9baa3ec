package com.dc.admonitor.sdk.api;

/**
 * Takes events and sends them to the server through the repository and the sending holder.
 */
public interface IEventSender {
    /**
     * Hands one event on for sending. The server, repository and holder come from the setters.
     */
    void send(IEvent event);

    void setServer(IEventServer server);

    void setRepository(IEventRepository repository);

    void setSendingHolder(IEventSendingHolder holder);

    void setNetworkStatus(boolean isConnected);
}
