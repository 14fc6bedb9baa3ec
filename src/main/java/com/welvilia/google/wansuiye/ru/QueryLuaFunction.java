/*
 * Looks up an owned in-app purchase by id for a Lua caller and reports it to a Lua callback.
 * invoke stores the callback and a dispatcher bound to the caller's Lua state. On the UI thread it
 * builds a runtime task that packs the instance fields into a result table. If the billing service
 * is connected, it queries the inventory asynchronously and fills the fields from the matching
 * purchase. Otherwise it reports 1001 and replaces the shared billing helper with a new one that
 * starts setup. Each path sends the task once, so the callback runs on the Corona runtime thread.
 */
package com.welvilia.google.wansuiye.ru;

import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.telrodex.google.util.IabHelper;
import com.telrodex.google.util.IabResult;
import com.telrodex.google.util.Inventory;
import com.telrodex.google.util.Purchase;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

public class QueryLuaFunction implements NamedJavaFunction {

    String sign = "";
    String receipt = "";
    String productId = "";
    String msg = "";
    /**
     * Becomes 0 when a purchase in state 0 is found. It becomes 1 when the query fails, throws or
     * finds nothing, and 1001 when the service is not connected.
     */
    int statusCode = 1;
    String iapId = "";
    CoronaRuntimeTaskDispatcher dispatcher;
    CoronaRuntimeTask coronaTask;
    /**
     * Filled only from LocalPriceManager after a successful query that finds the purchase; both
     * must be non-null to reach Lua.
     */
    private String spCurrency;
    private String spAmount;

    @Override
    public int invoke(LuaState L) {
        final String iabId = L.checkString(1);
        final String payLod = L.checkString(2);
        // productId starts as the second Lua argument and is replaced only by a non-empty
        // developer payload from the purchase.
        productId = payLod;
        iapId = iabId;
        L.checkType(3, LuaType.FUNCTION);
        dispatcher = new CoronaRuntimeTaskDispatcher(L);
        // ref pops the top stack value, which is the callback when exactly three arguments are
        // passed.
        final int func = L.ref(LuaState.REGISTRYINDEX);


        CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
        coronaActivity.runOnUiThread(new Runnable() {
            public void run() {
                coronaTask = new CoronaRuntimeTask() {
                    @Override
                    public void executeUsing(CoronaRuntime runtime) {

                        LuaState L = runtime.getLuaState();
                        // Unlike the pay function, this task keeps the registry reference after
                        // pushing the callback.
                        L.rawGet(LuaState.REGISTRYINDEX, func);
                        // Pre-sizes the table for five fields, or seven with the local price pair.
                        if (spCurrency!=null&&spAmount!=null){
                            L.newTable(0, 7);
                        }else {
                            L.newTable(0, 5);
                        }
                        // 向Lua插件返回的数据结构为以下形式:
                        // {
                        //     statusCode: 返回码
                        //     receipt: 交易凭证
                        //     signature: 签名字段
                        //     productId: 游戏内购买物品的 SKU ID
                        //     iapId: 购买的 IAP 项目的 ID
                        // }
                        int table = L.getTop();
                        L.pushNumber(statusCode);
                        L.setField(table, "statusCode");

                        // Inside this task receipt and sign refer to the fields, which hold the
                        // purchase JSON and signature once a purchase is found.
                        L.pushString(receipt);
                        L.setField(table, "receipt");

                        L.pushString(sign);
                        L.setField(table, "signature");

                        L.pushString(productId);
                        L.setField(table, "productId");

                        L.pushString(iapId);
                        L.setField(table, "iapId");

                        if (spCurrency != null && spAmount != null) {
                            L.pushString(spCurrency);
                            L.setField(table, "spCurrency");
                            L.pushString(spAmount);
                            L.setField(table, "spAmount");
                        }

                        // Passes the table as the callback's only argument and drops any results.
                        L.call(1, 0);

                    }
                };
                // A null service means billing is not connected; that branch answers at once and
                // rebuilds the helper.
                if (IabObject.getInstance().getIabHelper().getmService()!=null){
                    try{
                        IabObject.getInstance().getIabHelper().queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                            @Override
                            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                                Log.i("TAG", "onQueryInventoryFinished");
                                if (result.isSuccess()) {
                                    // If there is no purchase for the id, this reports statusCode
                                    // 1 and leaves receipt, sign and the price fields at their
                                    // current values.
                                    Purchase info = inv.getPurchase(iabId);
                                    if (info == null) {
                                        statusCode = 1;
                                        dispatcher.send(coronaTask);
                                        return;
                                    }
                                    // Other purchase states keep the current statusCode while the
                                    // receipt fields are still filled.
                                    if (info.getPurchaseState() == 0) {
                                        statusCode = 0;
                                    }

                                    QueryLuaFunction.this.receipt = info.getOriginalJson();
                                    QueryLuaFunction.this.sign = info.getSignature();
                                    String developerPayload = info.getDeveloperPayload();
                                    if (developerPayload != null && !developerPayload.isEmpty()) {
                                        productId = developerPayload;
                                    }
                                    spCurrency = getSpCurrency(iabId);
                                    spAmount = getSpAmount(iabId);
                                } else {
                                    statusCode = 1;
                                }
                                dispatcher.send(coronaTask);
                            }
                        });
                    }catch (Exception e){
                        // An exception from starting the query reports 1 at once.
                        statusCode = 1;
                        dispatcher.send(coronaTask);
                    }

                }else{
                    statusCode = 1001;
                    // Lua is answered before the helper is rebuilt, so this call never uses the
                    // new helper.
                    dispatcher.send(coronaTask);
                    IabObject.getInstance().getIabHelper().dispose();
                    try {
                        IabObject.getInstance().getIabHelper().setmDisposed();
                        CoronaActivity context = CoronaEnvironment.getCoronaActivity();
                        // The replacement helper is built from Keys.publicKey and stored in
                        // IabObject, so later pay and query calls use it; its setup result is only
                        // logged.
                        IabHelper mHelper = new IabHelper(context, Keys.publicKey);
                        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                            public void onIabSetupFinished(IabResult result) {
                                Log.i("TAG", "onIabSetupFinished");
                                if (result.isSuccess()) {

                                } else {

                                }
                            }
                        });
                        IabObject.getInstance().setIabHelper(mHelper);
                    }catch (Exception e){
                        Log.e("tag",e.toString());
                    }
                }

            }
        });

        return 0;
    }

    private String getSpCurrency(String iapId) {
        if (LocalPriceManager.shared().getLocalPrice(iapId) == null) return null;
        return LocalPriceManager.shared().getLocalPrice(iapId).currency;
    }

    private String getSpAmount(String iapId) {
        if (LocalPriceManager.shared().getLocalPrice(iapId) == null) return null;
        return LocalPriceManager.shared().getLocalPrice(iapId).amount;
    }

    @Override
    public String getName() {

        return "query";
    }
}
