/*
 * Runs the billing Lua functions end to end under Robolectric. A Device starts the app and a fake
 * Play Store service supplies products and purchase answers. Lua calls the sdk functions with
 * keep('name'), and waitFor('name') returns the result as key=value text.
 */
package com.welvilia.google.wansuiye.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.PlayStoreBillingService;
import com.telrodex.google.util.IabHelper;

import example.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private Device device;
    private PlayStoreBillingService store;

    @Before
    public void setUp() throws Exception {
        // The price cache is process-wide and keeps the first SKU list it is given.
        Field instance = LocalPriceManager.class.getDeclaredField("instance");
        // Setting the private static field to null through reflection drops the cache an earlier
        // test left, before Device starts the app.
        instance.setAccessible(true);
        instance.set(null, null);
        device = new Device();
    }

    /**
     * The store is installed before start so billing setup finds it. Prices are in millionths, so
     * 990000 is reported as 0.99 and 4990000 as 4.99.
     */
    private void startWithStore() throws Exception {
        store = device.installPlayStore();
        store.addProduct("id1", 990000, "USD");
        store.addProduct("id2", 4990000, "USD");
        device.start();
    }

    @Test
    public void getRemoteIAPListReportsTheCataloguePrices() throws Exception {
        startWithStore();
        // The unknown SKU nosuch is left out of productInfo; the call does not fail.
        device.lua("sdk.getRemoteIAPList('id1,id2,nosuch', keep('list'))");
        assertEquals("productInfo={\"id1\":\"0.99\",\"id2\":\"4.99\"},spCurrency=USD,statusCode=0", device.waitFor("list"));
    }

    @Test
    public void payLeftUnpaidReportsTheCancelCode() throws Exception {
        startWithStore();
        device.lua("sdk.pay('id1', 'order-1', keep('pay'))");
        // A cancelled purchase screen reports -1005, with every other field empty.
        assertEquals(9999, device.answerPurchase(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1)));
        assertEquals("iapId=id1,msg=,productId=,receipt=,signature=,statusCode=-1005", device.waitFor("pay"));
    }

    @Test
    public void payBeforeSetupIsDoneReports1001() {
        // With no store installed, setup has not succeeded, so pay answers 1001 at once.
        device.start();
        device.lua("sdk.pay('id1', 'order-1', keep('pay'))");
        assertEquals("iapId=id1,msg=,productId=,receipt=,signature=,statusCode=1001", device.waitFor("pay"));
    }

    @Test
    public void queryOfAnItemNotOwnedReportsOne() throws Exception {
        startWithStore();
        device.lua("sdk.query('id1', 'product-1', keep('query'))");
        // An item the store does not report as owned gets status 1 and no receipt or signature.
        assertEquals("iapId=id1,productId=product-1,receipt=,signature=,statusCode=1", device.waitFor("query"));
    }

    /**
     * Installed only after start, the store is missed by the first call, which reports 1001. After
     * the helper is rebuilt, the second call reaches the store and finds nothing owned.
     */
    @Test
    public void inventoryWithoutTheServiceRebuildsTheHelper() {
        device.start();
        device.installPlayStore();
        device.lua("sdk.inventory('id1,id2', keep('inventory'))");
        assertEquals("inventory=,statusCode=1001", device.waitFor("inventory"));
        device.lua("sdk.inventory('id1,id2', keep('inventory'))");
        assertEquals("inventory={},statusCode=1", device.waitFor("inventory"));
    }

    @Test
    public void aSecondPurchaseWhileOneIsOpenIsAnsweredAtOnce() throws Exception {
        startWithStore();
        // Both pays run in one Lua chunk. The second is answered at once with status 1 while the
        // first is still open, and got.first staying nil shows the first has no answer yet.
        device.lua("sdk.pay('id1', 'order-1', keep('first')) sdk.pay('id2', 'order-2', keep('second'))");
        assertEquals("iapId=id2,msg=,productId=,receipt=,signature=,statusCode=1", device.waitFor("second"));
        assertNull(device.eval("got.first"));
    }

    /**
     * The store reports id1 as owned, yet query and inventory both treat it as not owned. A
     * purchase answer carrying this signature fails with -1003, so purchases whose signature does
     * not verify are refused.
     */
    @Test
    public void forgedPurchasesAreRefused() throws Exception {
        startWithStore();
        store.addOwnedPurchase("id1", "product-1");
        device.lua("sdk.query('id1', 'product-1', keep('query'))");
        assertEquals("iapId=id1,productId=product-1,receipt=,signature=,statusCode=1", device.waitFor("query"));
        device.lua("sdk.inventory('id1', keep('inventory'))");
        assertEquals("inventory={},statusCode=1", device.waitFor("inventory"));

        device.lua("sdk.pay('id1', 'order-1', keep('pay'))");
        device.answerPurchase(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"id1\",\"purchaseState\":0,\"developerPayload\":\"order-1\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVk"));
        assertEquals("iapId=id1,msg=,productId=,receipt=,signature=,statusCode=-1003", device.waitFor("pay"));
    }

    @Test
    public void handleActivityResultBranches() throws Exception {
        startWithStore();
        IabHelper helper = IabObject.getInstance().getIabHelper();
        // A request code the helper did not start returns false, leaving that result to other
        // handlers.
        assertFalse(helper.handleActivityResult(1234, Activity.RESULT_OK, null));

        device.lua("sdk.pay('id1', 'order-1', keep('pay'))");
        // Null data gives -1002; a non-zero RESPONSE_CODE such as 7 is passed on as the status;
        // unparseable INAPP_PURCHASE_DATA gives -1002 again.
        device.answerPurchase(Activity.RESULT_OK, null);
        assertEquals("iapId=id1,msg=,productId=,receipt=,signature=,statusCode=-1002", device.waitFor("pay"));

        device.lua("sdk.pay('id1', 'order-1', keep('pay'))");
        device.answerPurchase(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7));
        assertEquals("iapId=id1,msg=,productId=,receipt=,signature=,statusCode=7", device.waitFor("pay"));

        device.lua("sdk.pay('id1', 'order-1', keep('pay'))");
        device.answerPurchase(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "not json"));
        assertEquals("iapId=id1,msg=,productId=,receipt=,signature=,statusCode=-1002", device.waitFor("pay"));
    }

    /**
     * 45 SKUs are queried in batches of 20, 20 and 5. Prices in millionths are rounded to two
     * places. sku0 at 125000 is 0.125 and is reported as 0.13, so halves round up. sku3 at 1000003
     * is reported as 1.00.
     */
    @Test
    public void localPricesAreFetchedInBatchesOfTwentyAndRounded() throws Exception {
        store = device.installPlayStore();
        List<String> skus = new ArrayList<>();
        for (int i = 0; i < 45; i++) {
            skus.add("sku" + i);
            store.addProduct("sku" + i, i == 0 ? 125000 : 1000000 + i, "EUR");
        }
        device.start();
        final List<Integer> batches = new ArrayList<>();
        // The override records each batch size, then queries as usual.
        IabHelper recording = new IabHelper(device.app, Keys.publicKey) {
            @Override
            public List<String> queryAllSkuDetails(List<String> skuList) {
                batches.add(skuList.size());
                return super.queryAllSkuDetails(skuList);
            }
        };
        // The recording helper is set up and the looper pumped before it replaces the helper in
        // IabObject, so the price update goes through it.
        recording.startSetup(result -> { });
        device.pump();
        IabObject.getInstance().setIabHelper(recording);

        // onceObserve adds the map to this queue, and poll waits up to 10 s for it.
        BlockingQueue<Map<String, LocalPriceManager.LocalPrice>> prices = new ArrayBlockingQueue<>(1);
        LocalPriceManager.shared().setSkuList(skus);
        LocalPriceManager.shared().onceObserve(prices::add);
        LocalPriceManager.shared().update();
        Map<String, LocalPriceManager.LocalPrice> map = prices.poll(10, TimeUnit.SECONDS);

        assertEquals(List.of(20, 20, 5), batches);
        assertEquals(45, map.size());
        assertEquals("0.13", map.get("sku0").amount);
        assertEquals("1.00", map.get("sku3").amount);
        assertEquals("EUR", map.get("sku3").currency);
    }
}
