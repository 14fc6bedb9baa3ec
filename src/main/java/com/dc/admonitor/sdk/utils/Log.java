package com.dc.admonitor.sdk.utils;

/**
 * The monitor's log, printed only when Config.CAN_PRINT says so.
 */
public class Log {
    public static void e(String tag, String msg) {
        // Both levels go through the same switch, and nothing is logged when it is off.
        if (Config.CAN_PRINT) {
            android.util.Log.e(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (Config.CAN_PRINT) {
            android.util.Log.i(tag, msg);
        }
    }
}
