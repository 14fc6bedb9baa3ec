package com.zendabex.base;

/**
 * Device facts kept in memory for the process.
 */
public class BaseInfo {
    /**
     * Null until something assigns it, so readers must allow for null.
     */
    public static String deviceId;
}
