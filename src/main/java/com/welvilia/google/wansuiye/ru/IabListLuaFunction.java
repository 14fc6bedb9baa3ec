/*
 * Implements the Lua function "getRemoteIAPList", which looks up local prices for a
 * comma-separated list of product ids and reports them to a Lua callback. invoke stores the id
 * list statically, stores the callback in the registry, and on the UI thread builds the reply task
 * and then calls getiablist. getiablist passes the ids to LocalPriceManager, registers a one-time
 * listener and triggers an update. The listener builds a JSON object mapping id to amount, takes
 * the currency of the first priced id, and sends the task. The task calls the callback with
 * statusCode, productInfo and, when a currency was found, spCurrency.
 */
package com.welvilia.google.wansuiye.ru;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;

public class IabListLuaFunction implements NamedJavaFunction {
    CoronaRuntimeTaskDispatcher dispatcher;
    private String spCurrency;
    CoronaRuntimeTask coronaTask;
    int statusCode = 0;
    String iabList = "";
    static String iabIdList;

    public String getName() {
        return "getRemoteIAPList";
    }

    public int invoke(LuaState luaVM) {
        iabIdList = luaVM.checkString(1);
        luaVM.checkType(2, LuaType.FUNCTION);
        // No pushValue is used here: ref pops the top value, which is the callback when it is the
        // last argument.
        final int LuaCallBackRegistryID = luaVM.ref(LuaState.REGISTRYINDEX);
        this.dispatcher = new CoronaRuntimeTaskDispatcher(luaVM);
        CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
        coronaActivity.runOnUiThread(new Runnable() {
            public void run() {
                IabListLuaFunction.this.coronaTask = new CoronaRuntimeTask() {
                    public void executeUsing(CoronaRuntime runtime) {
                        LuaState L = runtime.getLuaState();
                        L.rawGet(LuaState.REGISTRYINDEX, LuaCallBackRegistryID);
                        // The table gets a third field, spCurrency, only when some id had a price.
                        if (IabListLuaFunction.this.spCurrency != null) {
                            L.newTable(0, 3);
                        } else {
                            L.newTable(0, 2);
                        }
                        int returnValues = L.getTop();
                        // statusCode is pushed as a number; it stays 0 unless a JSON put failed.
                        L.pushNumber(IabListLuaFunction.this.statusCode);
                        L.setField(returnValues, "statusCode");
                        L.pushString(IabListLuaFunction.this.iabList);
                        L.setField(returnValues, "productInfo");
                        if (IabListLuaFunction.this.spCurrency != null) {
                            L.pushString(IabListLuaFunction.this.spCurrency);
                            L.setField(returnValues, "spCurrency");
                        }
                        L.call(1, 0);
                    }
                };
                IabListLuaFunction.this.getiablist();
            }
        });
        return 0;
    }

    public void getiablist() {
        // For example, "a,b" splits into ["a","b"]; spaces are not trimmed, so "a, b" gives " b".
        final String[] list = iabIdList.split(",");
        LocalPriceManager.shared().setSkuList(Arrays.asList(list));
        LocalPriceManager.shared().onceObserve(new LocalPriceManager.Listener() {
            public void callback(Map<String, LocalPriceManager.LocalPrice> localPrices) {
                JSONObject jsonObject = new JSONObject();
                for (int i = 0; i < list.length; ++i) {
                    LocalPriceManager.LocalPrice localPrice = localPrices.get(list[i]);
                    // Ids with no price are left out of the JSON.
                    if (localPrice != null) {
                        // Only the first priced id, in list order, sets the currency, and a value
                        // stored by an earlier call on this instance stays.
                        if (IabListLuaFunction.this.spCurrency == null) {
                            IabListLuaFunction.this.spCurrency = localPrice.currency;
                        }

                        try {
                            jsonObject.put(list[i], localPrice.amount);
                        } catch (Exception e) {
                            IabListLuaFunction.this.statusCode = 1;
                            e.printStackTrace();
                        }
                    }
                }
                IabListLuaFunction.this.iabList = jsonObject.toString();
                // Sends the task that invoke built on the UI thread before calling getiablist.
                IabListLuaFunction.this.dispatcher.send(IabListLuaFunction.this.coronaTask);
            }
        });
        // The listener is registered before update is called, so the result of this update reaches
        // it.
        LocalPriceManager.shared().update();
    }
}
