/*
 * Parses the purchase JSON once, when the object is built, into its SKU, purchase state and
 * developer payload. The JSON string and the signature are kept exactly as given, for
 * getOriginalJson and getSignature.
 */
package com.telrodex.google.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: its JSON and the store's signature of that JSON.
 */
public class Purchase {
    String mSku;
    int mPurchaseState;
    String mDeveloperPayload;
    String mOriginalJson;
    String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // productId is required, so JSON without it throws JSONException. optInt and optString
        // fall back to 0 and an empty string when their keys are absent.
        mSku = o.getString("productId");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        mSignature = signature;
    }

    public String getSku() { return mSku; }

    public int getPurchaseState() { return mPurchaseState; }

    public String getDeveloperPayload() { return mDeveloperPayload; }

    public String getOriginalJson() { return mOriginalJson; }

    public String getSignature() { return mSignature; }
}
