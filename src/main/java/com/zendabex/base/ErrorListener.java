package com.zendabex.base;

/**
 * Told of an error that a Lua function met, as text.
 */
public interface ErrorListener {
    /**
     * Receives the error only as text, with no code or exception.
     */
    void Error(String error);
}
