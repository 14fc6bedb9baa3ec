/*
 * Turns each DcEvent into a JSON body and URL, posts it through Network, and reports the outcome
 * through Completion. The event name picks one of three paths: activation, extension, or custom
 * for any other name. Activation and custom bodies start from commonData, which copies the shared
 * ADinfo device and key fields and then clears the accumulated error text. A successful activation
 * stores "isactivity" plus the eventId in the ADMonitor preferences, so Longe9ADMonitorSDK stops
 * queueing it.
 */
package com.dc.admonitor.sdk.longe9;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dc.admonitor.sdk.Longe9ADMonitorSDK;
import com.dc.admonitor.sdk.api.IEvent;
import com.dc.admonitor.sdk.api.IEventServer;
import com.dc.admonitor.sdk.utils.ADinfo;
import com.dc.admonitor.sdk.utils.Config;
import com.dc.admonitor.sdk.utils.NetListener;
import com.dc.admonitor.sdk.utils.Network;
import com.dc.admonitor.sdk.utils.UrlTools;

import org.json.JSONException;
import org.json.JSONObject;

public class EventServer implements IEventServer {

    private final static String SP_ADMONITOR = "ADMonitor";
    // 激活事件
    private final static String PATH_ACTIVE_EVENT = "active_event";
    // 扩展事件
    private final static String PATH_EXTENSION_EVENT = "extension_event";
    // 自定义事件
    private final static String PATH_CUSTOM_EVENT = "custom_event";
    /**
     * This is the SDK's own ADinfo object, so values set after construction are the ones used at
     * send time.
     */
    private ADinfo mAdInfo;

    public EventServer() {
        mAdInfo = Longe9ADMonitorSDK.getInstance().getADInfo();
        if (mAdInfo == null) {
            mAdInfo = new ADinfo();
        }
    }

    @Override
    public void sendToServer(
            final IEvent event,
            int ord,
            final Completion completion) {

        String url = null;
        JSONObject jsonObject = null;

        // Only DcEvent is handled. For any other type no request is made and completion is never
        // called.
        if (event instanceof DcEvent) {
            final DcEvent dcEvent = (DcEvent) event;

            final String eventName = dcEvent.getEventName();

            if (Longe9ADMonitorSDK.EVENT_ACTIVATE.equals(eventName)) {
                String append = dcEvent.getEventId();
                jsonObject = activateData(append);
                // The activation eventId holds the cp app id as digits, for example "1001" becomes
                // 1001. Any other text makes Integer.parseInt throw NumberFormatException.
                url = UrlTools.getUrl(Integer.parseInt(append), ord, PATH_ACTIVE_EVENT, mAdInfo.ad_monitor_url);
            } else if (Longe9ADMonitorSDK.EVENT_EXTENSION.equals(eventName)) {
                jsonObject = extensionData(dcEvent.getExtra());
                url = UrlTools.getUrl(mAdInfo.cp_app_id, ord, PATH_EXTENSION_EVENT, mAdInfo.ad_monitor_url);
            } else {
                jsonObject = customData(dcEvent.getEventId(), dcEvent.getEventName(), dcEvent.getExtra(), dcEvent.getTimeStamp());
                url = UrlTools.getUrl(mAdInfo.cp_app_id, ord, PATH_CUSTOM_EVENT, mAdInfo.ad_monitor_url);
            }

            // A callback code of 1 counts as success; any other code reports failure, so
            // EventSender keeps the event for a retry.
            Network.getInstance().doJsonPost(url, jsonObject, mAdInfo, new NetListener() {
                @Override
                public void callback(int code, String result) {

                    // 激活保存激活信息
                    if (code == 1) {

                        // The key matches the one Longe9ADMonitorSDK checks, for example
                        // "isactivity1001".
                        if (Longe9ADMonitorSDK.EVENT_ACTIVATE.equals(eventName)) {
                            SharedPreferences sharedPre = Longe9ADMonitorSDK.getInstance().getAppContext().getSharedPreferences(SP_ADMONITOR, Context.MODE_PRIVATE);
                            SharedPreferences.Editor e = sharedPre.edit();
                            String key = "isactivity" + dcEvent.getEventId();
                            e.putBoolean(key, true);
                            e.apply();
                        }

                        completion.complete(event, true);
                    } else {
                        completion.complete(event, false);
                    }
                }
            });
        }
    }

    @Override
    public void cancel() {
    }

    /* 激活数据 */
    private JSONObject activateData(String eventId) {
        long timeStamp;
        JSONObject jsonObj = commonData(eventId);

        SharedPreferences sharedPre = Longe9ADMonitorSDK.getInstance().getAppContext().getSharedPreferences(SP_ADMONITOR, Context.MODE_PRIVATE);
        // The first activation time for each cp_app_key is stored and reused. If the first attempt
        // is at 1700000000, every retry sends that same timestamp.
        String key = "timeStamp" + mAdInfo.cp_app_key;
        timeStamp = sharedPre.getLong(key, 0);
        if (timeStamp == 0) {
            timeStamp = System.currentTimeMillis() / 1000;
            SharedPreferences.Editor e = sharedPre.edit();
            e.putLong(key, timeStamp);
            e.apply();
        }

        try {
            jsonObj.put("ad_uuid", mAdInfo.ad_uuid);
            jsonObj.put("channel_id", mAdInfo.channel_id);
            jsonObj.put("timestamp", timeStamp);

            JSONObject obj = new JSONObject();
            obj.put("version", Config.version);
            obj.put("deviceType", mAdInfo.deviceType);
            // reserve carries the nested object serialized as JSON text, not as a nested object.
            jsonObj.put("reserve", obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj;
    }

    private JSONObject customData(String eventId, String eventName, String extra, String timeStamp) {
        // Passing "" makes commonData take cp_app_id from ADinfo.
        JSONObject jsonObject = commonData("");
        try {
            jsonObject.put("event_id", eventId);
            jsonObject.put("event_name", eventName);
            jsonObject.put("timestamp", timeStamp);
            jsonObject.put("reserve1", extra);

            JSONObject obj = new JSONObject();
            obj.put("version", Config.version);
            obj.put("deviceType", mAdInfo.deviceType);
            jsonObject.put("reserve2", obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    private JSONObject extensionData(String extra) {
        JSONObject jsonObject = null;
        try {
            // extra must be JSON object text. If parsing fails, null is returned and passed to
            // doJsonPost as is; if a later put fails, the partly filled object is returned.
            jsonObject = new JSONObject(extra);
            jsonObject.put("app_key", mAdInfo.cp_app_key);
            jsonObject.put("logical_region_id", mAdInfo.cp_app_id);
            jsonObject.put("cp_app_id", mAdInfo.cp_app_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    private JSONObject commonData(String eventId) {

        // missdata is reset to "start:" for every body built.
        mAdInfo.missdata = "start:";
        JSONObject jsonObj = new JSONObject();
        try {
            // Activation passes its eventId so that cp_app_id is sent as that string; other bodies
            // send the integer from ADinfo.
            if (TextUtils.isEmpty(eventId)) {
                jsonObj.put("cp_app_id", mAdInfo.cp_app_id);
            } else {
                jsonObj.put("cp_app_id", eventId);
            }

            jsonObj.put("ad_app_key", mAdInfo.ad_app_key);
            jsonObj.put("retail_id", mAdInfo.retail_id);
            jsonObj.put("mac", mAdInfo.mac);
            jsonObj.put("user_agent", mAdInfo.user_agent);
            jsonObj.put("ex_user_agent", mAdInfo.ex_user_agent);
            jsonObj.put("device_id", mAdInfo.deviceId);
            jsonObj.put("app_key", mAdInfo.cp_app_key);
            jsonObj.put("logical_region_id", mAdInfo.cp_app_id);

            jsonObj.put("os", "0");
            jsonObj.put("ext", "mac:" + mAdInfo.mac +
                    "device:" + mAdInfo.deviceId +
                    "UA:" + mAdInfo.user_agent);
            jsonObj.put("missdata", mAdInfo.missdata);
            jsonObj.put("error", mAdInfo.error);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // The finally clears the error text even when a put fails, so each logged message
            // appears in only the next body built.
            mAdInfo.error = "";
        }

        return jsonObj;
    }
}
