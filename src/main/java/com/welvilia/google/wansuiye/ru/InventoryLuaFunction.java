/*
 * Exposes a Lua function named "inventory" that takes a comma-separated SKU list and a Lua
 * listener, queries the billing helper's inventory on the UI thread, and calls the listener back
 * on the Corona runtime with an event table holding statusCode and an inventory JSON string.
 * invoke keeps the listener in the Lua registry and builds a CoronaRuntimeTask that reads the
 * instance fields statusCode and inventory only when it runs, so every callback path sets those
 * fields before it dispatches the task. statusCode is 0 when at least one listed SKU has a
 * purchase in state 0, 1 on no match or on failure, and 1001 when the billing service is absent.
 * In the 1001 case the helper in IabObject is also disposed and replaced by a new one. Per-item
 * price fields come from LocalPriceManager's cache.
 */
package com.welvilia.google.wansuiye.ru;

import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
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

import org.json.JSONException;
import org.json.JSONObject;

public class InventoryLuaFunction implements NamedJavaFunction {

	/**
	 * JSON string sent as the event's "inventory" field; it starts empty and is overwritten only
	 * by a successful query, so a failed query sends whatever value the field already holds.
	 */
	String inventory = "";
	/**
	 * Read by the runtime task when it runs, not when it is created, so it must be set before
	 * dispatcher.send.
	 */
	int statusCode = 1;
	/**
	 * Each invoke replaces this task inside the UI-thread runnable, before any path can send it.
	 */
	CoronaRuntimeTask coronaTask;
	/**
	 * Built from the calling LuaState so the task runs on that Corona runtime's thread.
	 */
	CoronaRuntimeTaskDispatcher dispatcher;

	@Override
	public String getName() {
		return "inventory";
	}

	@Override
	public int invoke(LuaState L) {
		// For example "a,b" is later split into the SKUs "a" and "b".
		final String iabIdList = L.checkString(1);
		
		L.checkType(2, LuaType.FUNCTION);
		// ref pops the top of the stack, which is the listener when exactly two arguments are
		// passed, and keeps it in the registry so it outlives this call; the task fetches it back
		// by this index.
		final int registryIndex = L.ref(LuaState.REGISTRYINDEX);
		dispatcher = new CoronaRuntimeTaskDispatcher(L);
		CoronaActivity activity = (CoronaActivity) CoronaEnvironment.getCoronaActivity();
		// The billing work runs on the UI thread and invoke returns at once with no Lua results;
		// the listener is the only way the result reaches Lua.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				coronaTask = new CoronaRuntimeTask() {
					public void executeUsing(CoronaRuntime runtime) {
						// Fetch the Lua state.
						LuaState L = runtime.getLuaState();

						// Push the Lua listener onto the top of the stack using
						// the given registry index.
						L.rawGet(LuaState.REGISTRYINDEX, registryIndex);

						// Create the Lua event Table
						L.newTable(0, 2);
						// An absolute index, so the setField calls still reach the table after
						// each value is pushed above it.
						int tableIndex = L.getTop();

						// Set the status code and the inventory JSON.
						L.pushNumber(statusCode);
						L.setField(tableIndex, "statusCode");
						L.pushString(inventory);
						L.setField(tableIndex, "inventory");

						// Call the Lua listener, pass the Lua table, and
						// indicate that we are passing one argument.
						L.call(1, 0);
					}
				};
				// Stays null both when the helper has no service and when reaching the helper
				// throws; either case leads to the 1001 branch.
				IInAppBillingService tmpService = null;

				try {
					tmpService = IabObject.getInstance().getIabHelper()
							.getmService();
				} catch (Exception e) {
				}
				if (tmpService != null) {
					try {
						IabObject.getInstance().getIabHelper()
								.queryInventoryAsync(
										new IabHelper.QueryInventoryFinishedListener() {
											public void onQueryInventoryFinished(
													IabResult result,
													Inventory inventory) {
												Log.i("TAG",
														"onQueryInventoryFinished");
												// On success, a SKU with no purchase adds nothing to
												// the JSON, so all misses give "{}" with statusCode
												// 1, whatever an earlier call left there.
												if (result.isSuccess()) {
													statusCode = 1;
													// No trimming is done, so "a, b" looks up the SKU "
													// b".
													String[] array = iabIdList
															.split(",");
													JSONObject playJson = new JSONObject();
													for (int i = 0; i < array.length; i++) {

														// Check if purchase was successful.
														Purchase purchase = inventory.getPurchase(array[i]);
														// Purchase state 0 is the purchased state in the
														// billing API; a purchase in any other state is left
														// out of the JSON.
														if (purchase != null && purchase.getPurchaseState() == 0) {
															statusCode = 0;
															JSONObject item = new JSONObject();
															String receipt = purchase.getOriginalJson();
															String signature = purchase
																	.getSignature();
															// The developer payload is what gets reported as
															// productId; null becomes an empty string.
															String productId = purchase
																	.getDeveloperPayload();
															if (productId == null || productId == ""){
																productId = "";																
															}
															try {
																item.put(
																		"receipt",
																		receipt);
																item.put(
																		"signature",
																		signature);
																item.put(
																		"productId",
																		productId);
																// These are null until LocalPriceManager has loaded
																// a price for the SKU, and org.json's put with a
																// null value drops the key, so the item then has no
																// spCurrency or spAmount.
																item.put(
																		"spCurrency",
																		getSpCurrency(array[i]));
																item.put(
																		"spAmount",
																		getSpAmount(array[i]));
																// Each item is stored as a string, so the result is
																// JSON whose values are JSON-encoded strings, for
																// example {"sku1":"{\"receipt\":...}"}.
																playJson.put(
																		array[i],
																		item.toString());

															} catch (JSONException e) {
																e.printStackTrace();
															}
														}
													}
													InventoryLuaFunction.this.inventory = playJson
															.toString();
												} else {
													statusCode = 1;
												}
												// Both the success and the failure branch reach this
												// send, so the listener is called once per query
												// result.
												dispatcher.send(coronaTask);
											}
										});
					} catch (Exception e) {						
						// Covers exceptions thrown synchronously by queryInventoryAsync; the
						// listener still gets statusCode 1.
						statusCode = 1;
						dispatcher.send(coronaTask);
					}
				} else {
					// The listener gets 1001 first, without waiting for the helper to be rebuilt
					// below.
					statusCode = 1001;
					dispatcher.send(coronaTask);
					try {
						IabObject.getInstance().getIabHelper().dispose();
					} catch (Exception e) {
					}
					try {
						// The replacement helper is stored in IabObject right after startSetup is
						// called, before setup finishes; the setup result is only logged.
						IabObject.getInstance().getIabHelper().setmDisposed();
						CoronaActivity activityTmp = (CoronaActivity) CoronaEnvironment
								.getCoronaActivity();
						IabHelper mHelper_tmp = new IabHelper(
								activityTmp, Keys.publicKey);

						mHelper_tmp
								.startSetup(new IabHelper.OnIabSetupFinishedListener() {
									public void onIabSetupFinished(
											IabResult result) {
										Log.i("TAG", "onIabSetupFinished");
										result.isSuccess();
									}
								});
						IabObject.getInstance().setIabHelper(mHelper_tmp);
					} catch (Exception e) {
						Log.e("tag", e.toString());
						
					}
				}
			}
		});

		return 0;
	}

	/**
	 * Returns null when no cached price exists for the SKU; the lookup is made twice against the
	 * same cache.
	 */
	private String getSpCurrency(String iabId) {
		if (LocalPriceManager.shared().getLocalPrice(iabId) == null) {
			return null;
		}
		return LocalPriceManager.shared().getLocalPrice(iabId).currency;
	}

	private String getSpAmount(String iabId) {
		if (LocalPriceManager.shared().getLocalPrice(iabId) == null) {
			return null;
		}
		return LocalPriceManager.shared().getLocalPrice(iabId).amount;
	}

}
