package com.dc.admonitor.sdk.utils;

/**
 * Told of the server's answer: its status code (-1 on failure) and its info text.
 */
public interface NetListener {
    /**
     * Callers tell a failure from an answer by code alone.
     */
    void callback(int code, String result);
}
