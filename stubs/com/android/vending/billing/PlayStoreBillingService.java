// Stand-in for the Play Store's billing service (a store service, not rebuilt): a product
// catalogue given by whoever installs it, no owned purchases, and a purchase screen that can't
// take payment. It has no store key: a purchase that a test adds with addOwnedPurchase carries
// no valid signature.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class PlayStoreBillingService extends IInAppBillingService.Stub {
    private final Context context;
    private final Map<String, String> catalogue = new LinkedHashMap<>();
    private final ArrayList<String> ownedSkus = new ArrayList<>();
    private final ArrayList<String> ownedData = new ArrayList<>();

    public PlayStoreBillingService(Context context) {
        this.context = context;
    }

    /** Adds an in-app product to the catalogue at a price in micros of the currency. */
    public void addProduct(String sku, long priceAmountMicros, String currencyCode) throws JSONException {
        JSONObject details = new JSONObject();
        details.put("productId", sku);
        details.put("type", "inapp");
        details.put("price", String.format(Locale.US, "%.2f %s", priceAmountMicros / 1e6, currencyCode));
        details.put("price_amount_micros", String.valueOf(priceAmountMicros));
        details.put("price_currency_code", currencyCode);
        catalogue.put(sku, details.toString());
    }

    /** For a test's own call only: the player owns sku, with no signature. */
    public void addOwnedPurchase(String sku, String developerPayload) throws JSONException {
        JSONObject purchase = new JSONObject();
        purchase.put("packageName", context.getPackageName());
        purchase.put("productId", sku);
        purchase.put("purchaseTime", System.currentTimeMillis());
        purchase.put("purchaseState", 0);
        purchase.put("developerPayload", developerPayload);
        ownedSkus.add(sku);
        ownedData.add(purchase.toString());
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Subscriptions are reported unsupported (3), unlike the Play Store.
        return "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (catalogue.containsKey(sku)) {
                details.add(catalogue.get(sku));
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    /** Answers with the store's purchase screen for a product of the catalogue. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        // Owned products still get a purchase screen here; the Play Store answers 7 for an owned
        // item.
        if (!catalogue.containsKey(sku)) {
            bundle.putInt("RESPONSE_CODE", 4);
            return bundle;
        }
        Intent screen = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending")
                .putExtra("sku", sku)
                .putExtra("developerPayload", developerPayload);
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> signatures = new ArrayList<>();
        for (int i = 0; i < ownedData.size(); i++) {
            signatures.add("");
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(ownedSkus));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(ownedData));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }
}
