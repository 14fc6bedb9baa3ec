/*
 * Turns system connectivity-change broadcasts into a boolean connected callback for a single
 * listener. getInstance creates the singleton, init registers the receiver on the given context,
 * and destroy unregisters it and drops the instance, so a later getInstance starts fresh and needs
 * init again. setNetListener must be called before the first broadcast arrives, because onReceive
 * calls the listener without a null check.
 */
package com.dc.admonitor.sdk.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class NetWorkMonitorManager {

    private static final String ANDROID_NET_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

    public static final String TAG = "NetWorkMonitorManager";

    private static NetWorkMonitorManager ourInstance = null;

    private Context mAppContext;

    private NetworkListener mListener;

    /**
     * Runs on the main thread, since registerReceiver is given no handler; actions other than the
     * connectivity change are ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ANDROID_NET_CHANGE_ACTION.equalsIgnoreCase(action)) {
                int netType = Network.getAPNType(context);
                System.out.println("BroadcastReceiver onReceive netType = " + netType + ", action = " + intent.toString());
                // Type 0 from getAPNType means no active network or one that is neither wifi nor
                // mobile, such as ethernet; only the first is reported as disconnected.
                if (netType == 0 && !Network.isNetworkConnected(context)) {
                    mListener.onNetConnected(false);
                } else {
                    mListener.onNetConnected(true);
                }
            }
        }
    };

    /**
     * Locks on the class for every call, so concurrent first calls still create only one instance.
     */
    public static NetWorkMonitorManager getInstance() {
        synchronized (NetWorkMonitorManager.class) {
            if (ourInstance == null) {
                ourInstance = new NetWorkMonitorManager();
            }
        }
        return ourInstance;
    }

    private NetWorkMonitorManager() {
    }

    public void init(Context appContext) {
        mAppContext = appContext;
        initMonitor();
    }

    private void initMonitor() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ANDROID_NET_CHANGE_ACTION);
        mAppContext.registerReceiver(receiver, intentFilter);
    }

    /**
     * Does nothing when no instance exists; onDestroy uses mAppContext, so init must have run on
     * the instance first.
     */
    public static void destroy() {
        if (ourInstance != null) {
            ourInstance.onDestroy();
            ourInstance = null;
        }
    }

    private void onDestroy() {
        mAppContext.unregisterReceiver(receiver);
    }

    public void setNetListener(NetworkListener listener) {
        this.mListener = listener;
    }

    public interface NetworkListener {
        void onNetConnected(boolean isConnected);
    }
}
