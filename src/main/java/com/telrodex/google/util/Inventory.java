package com.telrodex.google.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases that the player owns, by SKU.
 */
public class Inventory {
    Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

    /**
     * Purchases are keyed by SKU, so adding a second purchase of the same SKU replaces the first.
     */
    void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
