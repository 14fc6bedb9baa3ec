/*
 * Keeps localized store prices per SKU in a lazily created singleton. The SKU list is given once
 * through setSkuList; after that, update starts a background fetch at most once per 30 minutes and
 * never while another fetch is running. The fetch queries SKU details in batches of 20 through the
 * billing helper and tries again every 20 seconds until an attempt succeeds. A successful map
 * replaces the cache under the instance lock; one-shot listeners are then called and cleared, and
 * persistent listeners are called again on each refresh. getLocalPrice reads the cache and returns
 * null until the first fetch succeeds.
 */
package com.welvilia.google.wansuiye.ru;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LocalPriceManager {
    /**
     * Called on the fetch thread while the manager's lock is held, or on the caller's thread when
     * a cached map already exists.
     */
    public interface Listener {
        void callback(Map<String, LocalPrice> result);
    }

    /**
     * amount is a decimal string built from the micros value; currency and extendCurrency both
     * hold the currency code; full is the store's formatted price.
     */
    public class LocalPrice {
        public String amount;
        public String currency;
        public String extendCurrency;
        public String full;

        @NonNull
        @Override
        public String toString() {
            return "amount: " + amount + ", currency: " + currency + ", fullCurrency: " + extendCurrency + ", full: " + full;
        }
    }

    private static LocalPriceManager instance;
    public static LocalPriceManager shared() {
        if (instance == null) {
            instance = new LocalPriceManager();
        }
        return instance;
    }

    /**
     * Set once and then fixed; both batching and isEmptySkuList read it.
     */
    private List<String> skuList;
    private Map<String, LocalPrice> localProductMap;
    /**
     * True from the start of a fetch until it succeeds, which blocks update from starting a second
     * fetch thread.
     */
    private boolean updating;
    /**
     * Starts at 0, so the first update after the SKU list is set always fetches.
     */
    private long lastUpdateTimestamp;
    private List<Listener> onceListeners = new ArrayList<>();
    private List<Listener> persistentListeners = new ArrayList<>();

    private LocalPriceManager() { }

    public boolean isEmptySkuList() {
        return skuList == null || skuList.isEmpty();
    }

    /**
     * The first non-null list wins and later calls are ignored, even with a different list; a null
     * argument leaves the list unset.
     */
    public synchronized void setSkuList(List<String> list) {
        if (skuList != null) return;

        skuList = list;
    }

    public synchronized void update() {
        if (isEmptySkuList()) return;

        if (updating) return;

        long current = System.currentTimeMillis();
        // 1000 * 60 * 30 = 1,800,000 ms. The timestamp is taken when a fetch starts, so an update
        // 10 minutes after a fetch began does nothing.
        if ((current - lastUpdateTimestamp) > 1000 * 60 * 30) {
            updating = true;
            lastUpdateTimestamp = current;
            realUpdate();
        }
    }

    /**
     * The thread loops until a fetch succeeds; updating stays true the whole time, so no other
     * thread is started meanwhile.
     */
    private void realUpdate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    Log.i("BOB", "real update local price");
                    final Map<String, LocalPrice> localPriceMap = getLocalPriceMap();
                    if (localPriceMap != null) {
                        // This is the same lock the synchronized methods use, so readers and new
                        // observers wait until the cache swap and all callbacks are done.
                        synchronized (LocalPriceManager.this) {
                            localProductMap = localPriceMap;
                            updating = false;
                            for (Listener listener: onceListeners) {
                                listener.callback(localPriceMap);
                            }
                            onceListeners.clear();
                            for (Listener listener: persistentListeners) {
                                listener.callback(localPriceMap);
                            }
                        }
                        break;
                    }

                    try {
                        // A 20-second pause between failed attempts; an interrupt is only logged
                        // and the loop goes on.
                        Thread.sleep(20000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * When the cache is ready the listener is called at once and not stored; otherwise it waits
     * for the next successful fetch and is then dropped.
     */
    public synchronized void onceObserve(Listener listener) {
        if (localProductMap != null) {
            listener.callback(localProductMap);
            return;
        }

        onceListeners.add(listener);
    }

    /**
     * Called at once if the cache is ready, and also kept for every later refresh; nothing in this
     * class removes it.
     */
    public synchronized void persistentlyObserve(Listener listener) {
        if (localProductMap != null) {
            listener.callback(localProductMap);
        }

        persistentListeners.add(listener);
    }

    public synchronized LocalPrice getLocalPrice(String productId) {
        return localProductMap != null ? localProductMap.get(productId) : null;
    }

    /**
     * Returns null, and so triggers a retry, when any batch query returns null or anything throws,
     * including a missing JSON key; results from earlier batches are then thrown away.
     */
    private Map<String, LocalPrice> getLocalPriceMap() {
        Map<String, LocalPrice> priceMap = new HashMap<>();
        try {
            // SKU details are queried in batches of 20
            int listSize = 20;
            int allListSize = skuList.size();
            // Ceiling division: 45 SKUs give 45 / 20 = 2 plus 1 for the remainder of 5, so 3
            // batches covering indexes 0-19, 20-39 and 40-44.
            int loopCount = allListSize / listSize + (allListSize % listSize > 0 ? 1 : 0);

            List<String> allList = new ArrayList<>();

            for (int i = 0; i < loopCount; i++) {
                ArrayList<String> ls = new ArrayList<>();
                for (int j = (i * listSize); j < Math.min((i+1) * listSize, allListSize); j++) {
                    ls.add(skuList.get(j));
                }
                List<String> mList = IabObject.getInstance().getIabHelper().queryAllSkuDetails(ls);
                if (mList == null) return null;
                allList.addAll(mList);
            }

            for (String skuDetailsJsons: allList) {
                // getString throws when price, price_amount_micros, price_currency_code or
                // productId is missing, which fails the whole fetch.
                JSONObject skuDetails = new JSONObject(skuDetailsJsons);

                LocalPrice localPrice = new LocalPrice();
                String price = skuDetails.getString("price");
                String priceAmountMicros = skuDetails.getString("price_amount_micros");
                String priceCurrencyCode = skuDetails.getString("price_currency_code");
                localPrice.amount = microAmount2Amount(priceAmountMicros);
                localPrice.extendCurrency = priceCurrencyCode;
                localPrice.currency = priceCurrencyCode;
                localPrice.full = price;
                Log.i("PRICE", price);
                Log.i("CURRENCY", localPrice.currency);
                Log.i("AMOUNT", localPrice.amount);
                // Keyed by the productId the store returns, so a SKU the store leaves out has no
                // entry and getLocalPrice gives null for it.
                priceMap.put(skuDetails.getString("productId"), localPrice);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        Log.i("Get Local Price", priceMap.toString());
        return priceMap;
    }

    /**
     * Micros are divided by 1,000,000, so "1990000" becomes 1.99 before PriceUtil.price formats
     * it; an empty or unparsable string gives "0".
     */
    private String microAmount2Amount(String microAmount) {
        if (!TextUtils.isEmpty(microAmount)) {
            try {
                return PriceUtil.price(Double.parseDouble(microAmount) / 1000000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "0";
    }

}
