package com.telrodex.google.util;

/**
 * The outcome of a billing operation: a response code (0 is success) and a message.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() { return mResponse; }

    public String getMessage() { return mMessage; }

    /**
     * True only for IabHelper.BILLING_RESPONSE_RESULT_OK. Every other code counts as a failure.
     */
    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }

    @Override
    public String toString() { return "IabResult: " + mResponse + " " + mMessage; }
}
