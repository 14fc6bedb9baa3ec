/*
 * Starts an in-app purchase for a Lua caller and reports the outcome to a Lua callback. invoke
 * stores the callback in the Lua registry and builds a dispatcher bound to the caller's Lua state.
 * Then, on the UI thread, it creates a runtime task that turns the instance fields into a result
 * table. Each branch sets fields and sends that same task: the purchase finishing, an
 * IllegalStateException from the billing helper, or helper setup not being done. The fields are
 * shared between the billing listener and the task, and they are written before dispatcher.send.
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
import com.telrodex.google.util.Purchase;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

public class PayLuaFunction implements NamedJavaFunction {
    String sign = "";
    String receipt = "";
    /**
     * Starts at 1. It changes to 0 for purchase state 0, to the billing response code on failure,
     * or to 1001 when setup is not done.
     */
    int statusCode = 1;
    String productId = "";
    String msg = "";
    String iapId = "";
    CoronaRuntimeTask coronaTask;
    CoronaRuntimeTaskDispatcher dispatcher;
    /**
     * These stay null unless a successful purchase finds an entry in LocalPriceManager, and both
     * must be set to reach Lua.
     */
    private String spCurrency;
    private String spAmount;
    @Override
    public int invoke(LuaState L) {
        final String payID = L.checkString(1);
        iapId = payID;
        final String receipt = L.checkString(2);
        L.checkType(3, LuaType.FUNCTION);
        // ref pops the value on top of the stack into the registry; when exactly three arguments
        // are passed, that value is the callback.
        final int func = L.ref(LuaState.REGISTRYINDEX);
        // Bound to the calling Lua state so the task below runs on the Corona runtime thread that
        // owns it, not on the UI or billing thread.
        dispatcher = new CoronaRuntimeTaskDispatcher(L);
        CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
        coronaActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                coronaTask = new CoronaRuntimeTask() {
                    @Override
                    public void executeUsing(CoronaRuntime runtime) {
                        LuaState L = runtime.getLuaState();
                        // The reference is released right after the function is pushed, so the
                        // stored callback is used by one task run only.
                        L.rawGet(LuaState.REGISTRYINDEX, func);
                        L.unref(LuaState.REGISTRYINDEX, func);
                        // Pre-sizes the table for six fields, or eight when both local price
                        // fields will be added.
                        if (spCurrency!=null&&spAmount!=null){
                            L.newTable(0, 8);
                        }else {
                            L.newTable(0, 6);
                        }
                        // 向Lua插件返回的数据结构为以下形式:
                        // {
                        //     statusCode: 返回码
                        //     receipt: 交易凭证
                        //     signature: 签名字段
                        //     productId: 游戏内购买物品的 SKU ID
                        //     msg: 消息字段
                        //     iapId: 购买的 IAP 项目的 ID
                        // }
                        int table = L.getTop();
                        L.pushNumber(statusCode);
                        L.setField(table, "statusCode");
                        // The qualified name is needed here because the captured local receipt
                        // from invoke shadows the field, and the field holds the purchase's
                        // original JSON.
                        L.pushString(PayLuaFunction.this.receipt);
                        L.setField(table, "receipt");
                        L.pushString(sign);
                        L.setField(table, "signature");
                        L.pushString(productId);
                        L.setField(table, "productId");
                        L.pushString(msg);
                        L.setField(table, "msg");
                        L.pushString(iapId);
                        L.setField(table, "iapId");
                        if (spCurrency != null && spAmount != null) {
                            L.pushString(spCurrency);
                            L.setField(table, "spCurrency");
                            L.pushString(spAmount);
                            L.setField(table, "spAmount");
                        }
                        // Calls the callback with the table as its single argument and discards
                        // any results.
                        L.call(1, 0);
                    }
                };
                Log.i("TAG", "pay strt");

                // If setup is not done, no purchase flow starts and Lua gets statusCode 1001.
                if (IabObject.getInstance().getIabHelper().returnSetupDone()) {

                    Log.i("TAG", "returnSetupDone true");
                    CoronaActivity context = CoronaEnvironment.getCoronaActivity();
                    String productId = payID;
                    try {
                        // 9999 is the request code, and the second Lua argument is passed as the
                        // last argument of the flow. productId is later read from the purchase's
                        // developer payload.
                        IabObject.getInstance().getIabHelper().launchPurchaseFlow(context, productId, 9999, new IabHelper.OnIabPurchaseFinishedListener() {
                                    @Override
                                    public void onIabPurchaseFinished(IabResult result, Purchase info) {
                                        Log.i("TAG", "pay isSuccess");
                                        if (result.isSuccess()) {
                                            Log.i("TAG", "pay end");
                                            // Only purchase state 0 sets statusCode to 0; other
                                            // states keep its current value while the receipt
                                            // fields are still filled.
                                            if (info.getPurchaseState() == 0) {
                                                statusCode = 0;
                                            }

                                            PayLuaFunction.this.receipt = info.getOriginalJson();
                                            PayLuaFunction.this.sign = info.getSignature();
                                            PayLuaFunction.this.productId = info.getDeveloperPayload();
                                            spCurrency = getSpCurrency(payID);
                                            spAmount = getSpAmount(payID);
                                        } else {
                                            Log.i("TAG", "onIabPurchaseFinished");
                                            statusCode = result.getResponse();
                                            Log.i("TAG", String.valueOf(statusCode));
                                        }

                                        dispatcher.send(coronaTask);
                                    }
                                }, receipt);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        // Clears the helper's async flag, then reports to Lua with statusCode
                        // unchanged.
                        IabObject.getInstance().getIabHelper().flagEndAsync();
                        dispatcher.send(coronaTask);
                    }
                } else {
                    Log.i("TAG", "returnSetupDone false");
                    statusCode = 1001;

                    dispatcher.send(coronaTask);
                }
            }
        });

        return 0;
    }

    private String getSpCurrency(String iapId) {
        // Returns null when no local price is stored for the id; the lookup runs twice, once for
        // the check and once for the read.
        if (LocalPriceManager.shared().getLocalPrice(iapId) == null) return null;
        return LocalPriceManager.shared().getLocalPrice(iapId).currency;
    }

    private String getSpAmount(String iapId) {
        if (LocalPriceManager.shared().getLocalPrice(iapId) == null) return null;
        return LocalPriceManager.shared().getLocalPrice(iapId).amount;
    }

    @Override
    public String getName() {
        return "pay";
    }
}
