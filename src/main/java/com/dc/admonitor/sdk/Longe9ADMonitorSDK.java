/*
 * Singleton entry point that gathers ad-attribution keys and device details into one shared
 * ADinfo, builds an EventSender wired to an EventServer, EventRepository and EventSendingHolder,
 * and queues events through it. An initActivate overload or activate must run first: they set the
 * application context and create the sender. Until then, custom and extensionEvent drop events
 * silently because the sender is null. Every initActivate overload fills omitted arguments from
 * the current ADinfo fields and ends in the seven-argument form. An activation event is queued
 * only while the ADMonitor preferences lack the "isactivity" flag for the given cpAppId, which
 * EventServer sets after a successful post.
 */
package com.dc.admonitor.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.dc.admonitor.sdk.api.IEventRepository;
import com.dc.admonitor.sdk.api.IEventSender;
import com.dc.admonitor.sdk.api.IEventSendingHolder;
import com.dc.admonitor.sdk.api.IEventServer;
import com.dc.admonitor.sdk.core.EventSender;
import com.dc.admonitor.sdk.longe9.DcEvent;
import com.dc.admonitor.sdk.longe9.EventRepository;
import com.dc.admonitor.sdk.longe9.EventSendingHolder;
import com.dc.admonitor.sdk.longe9.EventServer;
import com.dc.admonitor.sdk.utils.ADinfo;
import com.dc.admonitor.sdk.utils.Config;
import com.dc.admonitor.sdk.utils.NetWorkMonitorManager;
import com.dc.admonitor.sdk.utils.Tools;

public class Longe9ADMonitorSDK {

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly
     * constructed instance to another thread.
     */
    private static volatile Longe9ADMonitorSDK instance;

    // 激活事件名
    public final static String EVENT_ACTIVATE = "activate_tag";
    // 扩展事件名
    public final static String EVENT_EXTENSION = "extension_tag";
    // 激活保存信息
    private final static String SP_ADMONITOR = "ADMonitor";

    private final static String TAG = "Longe9ADMonitorSDK";

    private Context mContext;
    private IEventRepository mEventRepository;
    private IEventSendingHolder mSendingHolder;
    private IEventServer mEventServer;
    private IEventSender mEventSender;

    /**
     * EventServer keeps a reference to this same object, never a copy, so values set here later
     * are read at send time.
     */
    private ADinfo mAdInfo = new ADinfo();


    public static Longe9ADMonitorSDK getInstance() {
        if (Longe9ADMonitorSDK.instance == null) {
            synchronized (Longe9ADMonitorSDK.class) {
                if (Longe9ADMonitorSDK.instance == null) {
                    Longe9ADMonitorSDK.instance = new Longe9ADMonitorSDK();
                }
            }
        }
        return Longe9ADMonitorSDK.instance;
    }


    /**调整上报地址**/
    public void setADUrl(String adUrl) {
        // EventServer reads ad_monitor_url on each send, so a new address affects every later
        // post, including retries of events already queued.
        this.mAdInfo.ad_monitor_url = adUrl;
    }

    /**
     * Omitted values come from whatever mAdInfo holds now, so a repeated call keeps values from an
     * earlier call rather than resetting them.
     */
    public void initActivate(Activity activity, String adAppKey) {
        this.initActivate(activity, adAppKey, mAdInfo.cp_app_id, mAdInfo.retail_id);
    }

    public void initActivate(Activity activity, String adAppKey, int cpAppId, int retailId) {
        this.initActivate(activity, adAppKey, cpAppId, retailId, mAdInfo.cp_app_key);
    }

    public void initActivate(Activity activity, String adAppKey, int cpAppId, int retailId, String cpAppKey) {
        this.initActivate(activity, adAppKey, cpAppId, retailId, mAdInfo.ad_uuid, mAdInfo.channel_id, cpAppKey);
    }

    public void initActivate(Activity activity, String adAppKey, int cpAppId, int retailId, String adUuid, int channelId) {
        this.initActivate(activity, adAppKey, cpAppId, retailId, adUuid, channelId, mAdInfo.cp_app_key);
    }

    /**
     * mContext must be set before fullADinfo and initLoopAndSend, because both read preferences
     * through it. Any exception is appended to mAdInfo.error instead of reaching the caller.
     */
    public void initActivate(Activity activity, String ad_app_key, int cp_app_id, int retail_id,
                             String ad_uuid, int channel_id, String cp_app_key) {
        try {
            mContext = activity.getApplicationContext();
            String version = getVerName(mContext);
            if(!TextUtils.isEmpty(version)) {
                // An empty version name leaves the previous Config.version in place.
                Config.version = version;
            }


            mAdInfo.ad_app_key = ad_app_key;
            mAdInfo.cp_app_id = cp_app_id;
            mAdInfo.retail_id = retail_id;
            mAdInfo.ad_uuid = ad_uuid;
            mAdInfo.channel_id = channel_id;
            mAdInfo.cp_app_key = cp_app_key;
            fullADinfo();

            //初始化
            initLoopAndSend(cp_app_id);
        } catch (Exception e) {
            logException(e);
        }
    }

    /**使用激活监测计数**/
    public void activate(Activity activity, int cpAppId, int retailId) {
        try {
            mContext = activity.getApplicationContext();
            mAdInfo.cp_app_id = cpAppId;
            mAdInfo.retail_id = retailId;

            //初始化
            initLoopAndSend(cpAppId);
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Four separate try blocks let a failure in one lookup still leave the others filled, and each
     * failure is logged into mAdInfo.error.
     */
    private void fullADinfo() {
        try {
            SharedPreferences sharedPre = mContext.getSharedPreferences("DCDeviceId", Context.MODE_PRIVATE);
            // A stored "deviceId" in the DCDeviceId preferences wins; otherwise Tools.getDeviceId
            // supplies one, which is not written back here.
            if (TextUtils.isEmpty(sharedPre.getString("deviceId", ""))) {
                mAdInfo.deviceId = Tools.getDeviceId(mContext);
            } else {
                mAdInfo.deviceId = sharedPre.getString("deviceId", "");
            }
            mAdInfo.deviceType = sharedPre.getString("deviceType", "");
        } catch (Exception e) {
            logException(e);
        }

        try {
            // The MAC, user agent and browser agent are filled only when still empty, so values
            // from an earlier call survive a re-init.
            if (TextUtils.isEmpty(mAdInfo.mac)) {
                String mac = Tools.getMac();
                // The MAC is kept only as its md5 hash, and only when it is non-empty and contains
                // no "00:00:00:00" run.
                if (!mac.equals("") && !mac.contains("00:00:00:00")) {
                    mAdInfo.mac = Tools.md5(mac);
                }
            }
        } catch (Exception e) {
            logException(e);
        }

        try {
            if (TextUtils.isEmpty(mAdInfo.user_agent)) {
                mAdInfo.user_agent = Tools.getUseragent();
            }
        } catch (Exception e) {
            logException(e);
        }

        try {
            if (TextUtils.isEmpty(mAdInfo.ex_user_agent)) {
                mAdInfo.ex_user_agent = Tools.getMozillaAgent();
            }
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * The setters must run before any send so that the first tick finds all collaborators.
     * EventRepository and EventServer read the singleton's context and ADinfo in their
     * constructors, so mContext must already be set.
     */
    private void initLoopAndSend(int cpAppId) {
        mEventSender = new EventSender();
        mEventServer = new EventServer();
        mEventRepository = new EventRepository();
        mSendingHolder = new EventSendingHolder();

        mEventSender.setServer(mEventServer);
        mEventSender.setRepository(mEventRepository);
        mEventSender.setSendingHolder(mSendingHolder);

        // 网络变化监听
        NetWorkMonitorManager.getInstance().init(mContext);
        // Connectivity changes pause or resume the sender's polling loop through setNetworkStatus.
        NetWorkMonitorManager.getInstance().setNetListener(new NetWorkMonitorManager.NetworkListener() {

            @Override
            public void onNetConnected(boolean connected) {
                System.out.println("NetWorkMonitorManager setNetListener isConnected = " + connected);
                mEventSender.setNetworkStatus(connected);
            }
        });

        // 未激活时发送激活事件
        SharedPreferences sharedPre = mContext.getSharedPreferences(SP_ADMONITOR, Context.MODE_PRIVATE);
        // For example, cpAppId 1001 checks "isactivity1001" and queues an event with eventId
        // "1001" and empty extra and timestamp. EventServer later parses that id back to an int
        // for the URL.
        if (!sharedPre.getBoolean("isactivity" + cpAppId, false)) {
            DcEvent event = new DcEvent(cpAppId + "", EVENT_ACTIVATE, "", "");
            mEventSender.send(event);
        }
    }

    /**
     * 自定义监测
     * 当不为激活及扩展时
     * **/
    public void custom(String eventId, String eventName, String extra) {
        // Seconds since the epoch as text: 1700000000123 ms becomes "1700000000".
        String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        DcEvent event = new DcEvent(eventId, eventName, extra, timeStamp);
        if (mEventSender != null) {
            mEventSender.send(event);
        }
    }

    /**
     * 扩展参数从extra传递, 永远传EVENT_EXTENSION为参数名
     * 扩展参数
     */
    public void extensionEvent( String extra) {
        String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        // The eventId is empty because EventServer recognises this event by name, and extra must
        // be JSON object text.
        DcEvent event = new DcEvent("", EVENT_EXTENSION, extra, timeStamp);
        if (mEventSender != null) {
            mEventSender.send(event);
        }
    }

    /**使用结束请调用此方法，释放资源**/
    public static void destroyMonitorSDK() {
        // Only the network monitor is torn down. The sender and the stored events are left as they
        // are.
        NetWorkMonitorManager.destroy();
    }

    public ADinfo getADInfo() {
        return mAdInfo;
    }

    public Context getAppContext() {
        return mContext;
    }

    private void logException(Exception e) {
        e.printStackTrace();
        // Messages pile up joined by "###" until EventServer.commonData copies them into a request
        // body and clears the field.
        mAdInfo.error = mAdInfo.error + "###" + e.getMessage();
    }


    /**
     * [获取应用程序版本名称信息]
     *
     * @param context
     * @return 当前应用的版本名称
     */
    public static String getVerName(Context context) {
        // Returns "" when the package is not found, which initActivate treats as "keep the current
        // Config.version".
        String verName = "";
        try {
            verName = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }
}
