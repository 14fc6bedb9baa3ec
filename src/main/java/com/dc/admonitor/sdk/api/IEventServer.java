package com.dc.admonitor.sdk.api;

/**
 * Uploads one event; ord is the poll's attempt count.
 */
public interface IEventServer {
    interface Completion {
        /**
         * Reports the outcome of one event's upload.
         */
        void complete(IEvent event, boolean isSuccessed);
    }

    void sendToServer(IEvent event, int ord, Completion completion);

    void cancel();
}
