package com.zendabex.base;

/**
 * Holds the listener that the Lua functions report their errors to; null until one is added.
 */
public class BaseLuaFunction {
    private static ErrorListener errorListener;

    /**
     * Replaces rather than adds. Only the last listener given is kept and returned by getError.
     */
    public static void addErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    public static ErrorListener getError() {
        return errorListener;
    }
}
