/*
 * Wraps the Play Store's in-app billing service. startSetup binds it and records in mSetupDone
 * whether in-app items are supported; after that the purchase flow, the inventory query and the
 * SKU details query call through the bound mService. The purchase flow and the inventory query
 * share the mAsyncInProgress flag, set by flagStartAsync and cleared by flagEndAsync, so starting
 * one while the other is running throws. A purchase ends only when the caller passes the activity
 * result to handleActivityResult, while inventory results are posted to the main looper. Each
 * purchase's SHA1withRSA signature is checked against the Base64 public key given at construction.
 */
package com.telrodex.google.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's billing helper over the Play Store's billing service. One asynchronous operation runs
 * at a time; every purchase is checked against the app's public key before it is reported.
 */
public class IabHelper {
    /**
     * Response codes of the store that this class tests for: 0 is success, 3 means billing is
     * unavailable.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /**
     * Keys of the Bundles and result Intents returned by the billing service.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Sent with every service call; setup succeeds only if the store supports in-app items at this
     * version.
     */
    private static final int API_VERSION = 3;
    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * Holds the application context, not the Activity passed in, so the helper does not keep a
     * screen alive.
     */
    Context mContext;
    String mSignatureBase64;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    boolean mSetupDone = false;
    boolean mDisposed = false;
    /**
     * True from flagStartAsync until flagEndAsync; mAsyncOperation names the running operation for
     * the exception text.
     */
    boolean mAsyncInProgress = false;
    String mAsyncOperation = "";
    /**
     * Stays 0 until a purchase is launched, so before that a result with request code 0 is taken
     * as the purchase's.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;
    /**
     * Bound to the main looper whatever thread builds the helper, so inventory results always
     * reach listeners on the main thread.
     */
    final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * Binds the store's billing service and checks that it supports in-app items. A device
     * without the store gets BILLING_UNAVAILABLE.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // If dispose ran before the bind completed, setup reports nothing.
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // A failing call counts as IABHELPER_REMOTE_EXCEPTION (-1001), which also
                    // leaves setup not done.
                    response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (Exception e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Only response 0 marks setup done; any other code is passed to the listener as it
                // is.
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                listener.onIabSetupFinished(new IabResult(response,
                        mSetupDone ? "Setup successful." : "In-app billing not supported."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When no service answers the intent, bindService is never tried because of the
        // short-circuit. On either failure the listener is called before startSetup returns, and
        // mServiceConn is cleared so dispose will not unbind a connection that was never made.
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()
                || !mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public boolean returnSetupDone() {
        return mSetupDone;
    }

    public IInAppBillingService getmService() {
        return mService;
    }

    /**
     * Sets only the flag: unlike dispose, it neither unbinds nor clears the service.
     */
    public void setmDisposed() {
        mDisposed = true;
    }

    /** Unbinds the service; the helper delivers no more results. */
    public void dispose() {
        // Unbinds only when a connection was made, then clears everything so later results are
        // dropped.
        mSetupDone = false;
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        mService = null;
        mPurchaseListener = null;
        mDisposed = true;
    }

    /**
     * The flag is read and written without locking; inventory queries clear it from their worker
     * thread.
     */
    void flagStartAsync(String operation) {
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    public void flagEndAsync() {
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    /**
     * Opens the store's purchase screen for a result; handleActivityResult ends the flow.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // Sets the flag first; each failure path below clears it before calling the listener,
        // while a launched screen keeps it set until handleActivityResult.
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            // Before setup has connected, mService is null; the NullPointerException lands in the
            // generic catch and is reported as -1001.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Unable to buy item");
            } else {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // A blank fill-in Intent with zero flags and mask; the store's screen answers
                // through onActivityResult under requestCode.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (Exception e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        flagEndAsync();
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Ends the purchase flow with the purchase screen's result. Returns false for another
     * request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes leave the flag and listener untouched, and false lets
        // the caller handle them elsewhere.
        if (requestCode != mRequestCode) return false;
        // The flag is cleared and the listener taken before the disposed check, so a disposed
        // helper still frees the async slot. A second result for the same code finds no listener
        // and returns true without a callback.
        flagEndAsync();
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (mDisposed || listener == null) return true;

        IabResult result;
        Purchase purchase = null;
        // Example: RESULT_OK with a missing RESPONSE_CODE reads as 0 and goes on to parsing and
        // verification, while RESULT_OK with code 1 gives result code 1 and "Problem purchasing
        // item."
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else if (resultCode == Activity.RESULT_OK && data.getIntExtra(RESPONSE_CODE, 0) == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            try {
                // The Purchase is built before verification so its SKU can go into the failure
                // message; a parse failure gives IABHELPER_BAD_RESPONSE.
                purchase = new Purchase(purchaseData, dataSignature);
                result = verifyPurchase(purchaseData, dataSignature)
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
                        : new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
            } catch (Exception e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        } else if (resultCode == Activity.RESULT_OK) {
            result = new IabResult(data.getIntExtra(RESPONSE_CODE, 0), "Problem purchasing item.");
        } else {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        }
        // The purchase reaches the listener only when result.isSuccess(); otherwise the listener
        // gets null.
        listener.onIabPurchaseFinished(result, result.isSuccess() ? purchase : null);
        return true;
    }

    /**
     * Reads the owned purchases off the main thread and answers on it. A purchase whose
     * signature does not verify is left out.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // The flag is set on the caller's thread before the worker starts, so a second call throws
        // at once.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    String continueToken = null;
                    int response;
                    // Pages through owned purchases with the continuation token until it is null
                    // or empty. A non-OK page breaks out with the earlier pages' purchases kept in
                    // inv, while the result carries the error code.
                    do {
                        Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
                        response = owned.getInt(RESPONSE_CODE);
                        if (response != BILLING_RESPONSE_RESULT_OK) break;
                        ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                        ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                        // The data and signature lists are paired by index.
                        for (int i = 0; i < dataList.size(); i++) {
                            if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
                                inv.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
                            } else {
                                Log.w(TAG, "Purchase signature verification failed: " + dataList.get(i));
                            }
                        }
                        continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
                    } while (continueToken != null && !continueToken.isEmpty());
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Inventory refresh successful." : "Error refreshing inventory.");
                } catch (Exception e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
                }
                // The flag is cleared on the worker before the post, so a new operation can start
                // before this listener has run.
                flagEndAsync();
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    public void run() {
                        // Checked when the post runs, so a dispose made during the query
                        // suppresses the callback.
                        if (!mDisposed) {
                            listener.onQueryInventoryFinished(finalResult, inv);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The store's details JSON of the given SKUs, or null on any failure. Called off the main
     * thread.
     */
    public List<String> queryAllSkuDetails(List<String> skuList) {
        try {
            Bundle querySkus = new Bundle();
            // Copied into a new ArrayList because putStringArrayList takes only an ArrayList.
            querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<>(skuList));
            Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
            // A non-OK code, a missing mService or any exception all give null, so callers cannot
            // tell these cases apart.
            if (skuDetails.getInt(RESPONSE_CODE) != BILLING_RESPONSE_RESULT_OK) return null;
            return skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
        } catch (Exception e) {
            return null;
        }
    }

    /** True when the signature is the app key's SHA1withRSA signature of the purchase data. */
    boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is decoded again on every call. Any failure, such as a bad key, bad Base64
            // or null signature, gives false, which treats the purchase as unverified.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // Signs the bytes of the default charset, which must match the bytes the store signed.
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
