/*
 * Posts ad-tracking JSON to a server, reports the parsed reply, and classifies the device's
 * current connection. doJsonPost wraps the caller's data with poolData, sends it on a new thread
 * with headers taken from ADinfo, and hands status and info to a NetListener from that thread.
 * getAPNType and isNetworkConnected are static and need no singleton; NetWorkMonitorManager
 * combines them to decide whether a broadcast means connected.
 */
package com.dc.admonitor.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Network {
    private final static String TAG = "Network";
    private static volatile Network instance=null;
    private Network(){
    }
    /**
     * Double-checked locking; the volatile field makes a fully constructed instance visible to
     * threads that skip the lock.
     */
    public static Network getInstance() {
        if (instance == null) {
            synchronized (Network.class) {
                if (instance == null) {
                    instance = new Network();
                }
            }
        }
        return instance;
    }


    //获取datapool数据
    private JSONObject poolData(JSONObject data) {
        // Builds the envelope {version, app_id, act_id, data}, where data is the caller's object
        // serialized to a string rather than nested. If data lacks cp_app_id, getString throws
        // after version was put, so the returned object holds only version.
        JSONObject object = new JSONObject();
        try {
            object.put("version", "1.8");
            object.put("app_id", data.getString("cp_app_id"));
            object.put("act_id", "ad_trace_new");
            object.put("data", data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        System.out.println("admonitor data: " + object.toString());
        return object;
    }

    /**
     * Returns at once; poolData, the request and the callback all run on a new thread, so dict is
     * read only later and listener is called off the caller's thread.
     */
    public void doJsonPost(final String urlPath, JSONObject dict , final ADinfo aDinfo, final NetListener listener){

        new Thread(new Runnable() {
            @Override
            public void run() {
                BufferedReader reader = null;
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(urlPath);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);
                    urlConnection.setUseCaches(false);
                    urlConnection.setRequestProperty("Connection", "Keep-Alive");
                    urlConnection.setRequestProperty("Charset", "UTF-8");
                    urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    urlConnection.setRequestProperty("accept", "application/json");
                    // Region and retail ids go out as decimal strings; with ADinfo defaults these
                    // are "0", and App-Key is empty.
                    urlConnection.setRequestProperty("App-Key", aDinfo.cp_app_key);
                    urlConnection.setRequestProperty("Logical-Region-Id", String.valueOf(aDinfo.cp_app_id));
                    urlConnection.setRequestProperty("Retail-Id", String.valueOf(aDinfo.retail_id));
                    //获取输出流
                    String normalStr = poolData(dict).toString();
                    if (!TextUtils.isEmpty(normalStr)) {
                        // Content-Length counts bytes, not chars: getBytes uses the platform
                        // charset, UTF-8 on Android, so a two-char string with one accented letter
                        // gives 3.
                        int length = normalStr.getBytes().length;
                        urlConnection.setRequestProperty("Content-Length", String.valueOf(length));
                        OutputStream os = urlConnection.getOutputStream();
                        os.write(normalStr.getBytes());
                        os.flush();
                        os.close();
                    }
                    //判断请求是否成功
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        //获取返回数据
                        reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        // Only the first line of the body is parsed, so the reply must be a
                        // single-line JSON object.
                        String str = reader.readLine();
                        Log.i(TAG, "dopost result: " + str);
                        JSONObject object = new JSONObject(str);
                        if (object.getInt("stat") == 1) {
                            // The data field holds JSON encoded as a string, which is parsed a
                            // second time for status and info; a stat other than 1 is reported as
                            // -1 with empty info.
                            JSONObject mObject = new JSONObject(object.getString("data"));
                            int status = mObject.getInt("status");
                            String info = mObject.getString("info");
                            listener.callback(status, info);
                        } else {
                            listener.callback(-1, "");
                        }
                    } else {
                        // A non-200 reply reports -1 with a fixed message, unlike the empty info
                        // of the other failures.
                        listener.callback(-1, "服务器无响应");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception, such as a bad URL, an I/O failure or a reply without stat,
                    // reaches the listener as -1 with empty info.
                    listener.callback(-1, "");
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Releases the connection on every outcome, failed writes included.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        }).start();


    }

    /**
     * 获取网络情况
     * 1:wifi
     * 2:2g或其他移动网络
     * 3:3g
     * 4:4g
     * 0:没有网络情况或其他
     */
    public static int getAPNType(Context context) {
        int netType = 0;
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo == null) {
            return netType;
        }
        int nType = networkInfo.getType();
        if (nType == ConnectivityManager.TYPE_WIFI) {
            netType = 1;
        } else if (nType == ConnectivityManager.TYPE_MOBILE) {
            int nSubType = networkInfo.getSubtype();
            TelephonyManager mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Worked cases: LTE without roaming gives 4, while roaming LTE fails every 3G test and
            // falls to the final else, giving 2. UMTS and HSDPA give 3 even when roaming, because
            // && binds before || and the roaming check applies only to EVDO_0.
            if (nSubType == TelephonyManager.NETWORK_TYPE_LTE
                    && !mTelephony.isNetworkRoaming()) {
                netType = 4;
            } else if (nSubType == TelephonyManager.NETWORK_TYPE_UMTS
                    || nSubType == TelephonyManager.NETWORK_TYPE_HSDPA
                    || nSubType == TelephonyManager.NETWORK_TYPE_EVDO_0
                    && !mTelephony.isNetworkRoaming()) {
                netType = 3;
            } else if (nSubType == TelephonyManager.NETWORK_TYPE_GPRS
                    || nSubType == TelephonyManager.NETWORK_TYPE_EDGE) {
                netType = 2;
            } else {
                // Every other mobile subtype, including CDMA and the HSPA variants, is counted as
                // 2.
                netType = 2;
            }
        }
        return netType;
    }

    /**
     * 网络是否可用
     */
    public static boolean isNetworkConnected(Context context) {
        // A null context or no active network gives false; otherwise the result is isAvailable,
        // not isConnected, of the active network.
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }
}
