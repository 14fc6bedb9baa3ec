/*
 * Works out and stores a lasting device id, and also gives small helpers for the user agent, MAC
 * text and MD5 hex. getDeviceId first reads the "DCDeviceId" preferences file. On a miss it tries
 * getIMEI, getAndroidId, getMac and then a random UUID in that order, and stores the first
 * non-empty value with a deviceType tag so that later calls return it unchanged. The helpers catch
 * their own exceptions and then return "" (getUseragent and getMozillaAgent excepted).
 */
package com.dc.admonitor.sdk.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class Tools {

    /**
     * Log tag for every Log.e call in this class.
     */
    private static final String TAG = Tools.class.getSimpleName();

    /**
     * device id 算法逻辑
     * 读取 SP DCDeviceId :: deviceId
     * 若有返回
     * 若无，尝试从获取设备获取
     * 如 imei 获取成功则返回并保存 (imei, imei)
     * 否则，获取android id
     * 如 android id 获取成功则返回并保存 (android_id, android_id)
     * 否则，获取mac address
     * 如 mac address获取成功则返回并保存 (macAddress, mac address)
     * 否则，生成uuid (uuid, uuid)
     *
     * @param context context
     * @return * 如 deviceId 不能获取则返回 ""
     */
    public static String getDeviceId(Context context) {
        // DeviceIdLuaFunction uses the same file name and keys, so within one app both share a
        // single stored id and whichever writes first fixes it.
        SharedPreferences sp = context.getSharedPreferences("DCDeviceId", Context.MODE_PRIVATE);
        String deviceId = sp.getString("deviceId", "");



        // Any non-empty stored value wins without checking its deviceType, so the id stays fixed
        // until the app's preferences are cleared.
        if (!"".equals(deviceId)) {
            // there is a vaild device id in the SP
            return deviceId;
        }

        // One editor serves every branch below, and only the branch that returns commits it.
        SharedPreferences.Editor editor = sp.edit();

        //get device id from device
        deviceId = getIMEI(context);
        if (!TextUtils.isEmpty(deviceId)) {
            // imei available
            editor.putString("deviceId", deviceId);
            editor.putString("deviceType", "imei");
            // commit writes to disk synchronously before the id is returned, unlike the apply
            // calls in DeviceIdLuaFunction.
            editor.commit();
            return deviceId;
        }

        deviceId = getAndroidId(context);
        if (!TextUtils.isEmpty(deviceId)) {
            // android id available
            editor.putString("deviceId", deviceId);
            editor.putString("deviceType", "android_id");
            editor.commit();
            return deviceId;
        }

        deviceId = getMac();
        if (!TextUtils.isEmpty(deviceId)) {
            // mac address available
            editor.putString("deviceId", deviceId);
            editor.putString("deviceType", "macAddress");
            editor.commit();
            return deviceId;
        }

        // A UUID has 36 chars in 8-4-4-4-12 groups; removing the four dashes leaves 32 hex chars.
        try {
            deviceId = UUID.randomUUID().toString().replace("-", "");
        } catch (Exception e) {
            Log.e(TAG, "getDeviceId randomUUID failed. ");
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(deviceId)) {
            // uuid available
            editor.putString("deviceId", deviceId);
            editor.putString("deviceType", "uuid");
            editor.commit();
            return deviceId;
        }

        // Reached only when UUID generation threw; deviceId then still holds the empty getMac
        // result, so "" is returned and nothing is stored.
        return deviceId;
    }

    /**
     * 从设备获取 imei
     *
     * @param context context
     * @return IMEI 或 ""
     */
    @SuppressLint({"HardwareIds", "MissingPermission"})
    private static String getIMEI(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = "";
        // API 26+ calls the public getImei; API 21 to 25 invokes the same-named declared method by
        // reflection; older versions skip straight to the getDeviceId fallback below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                imei = tm.getImei();
            } catch (Exception e) {
                Log.e(TAG, "getIMEI failed: ", e);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Method method = tm.getClass().getDeclaredMethod("getImei");
                method.setAccessible(true);
                imei = (String) method.invoke(tm);
            } catch (Exception e) {
                Log.e(TAG, "getIMEI failed: ", e);
            }
        }
        // A value made only of zeros counts as missing, e.g. "000000000000000" strips to "" and
        // triggers the getDeviceId fallback.
        if (TextUtils.isEmpty(imei) || imei.replaceAll("0", "").trim().length() == 0) {
            try {
                imei = tm.getDeviceId();
            } catch (Exception e) {
                Log.e(TAG, "getIMEI failed: ", e);
            }
        }

        // May be null if getDeviceId returned null; the caller's TextUtils.isEmpty treats null and
        // "" alike.
        return imei;
    }

    /**
     * 从设备获取 androidId
     *
     * @param context context
     * @return android_id 或 ""
     */
    private static String getAndroidId(Context context) {
        String androidId = "";
        try {
            // Settings getString returns null when the setting is absent, which the caller also
            // treats as missing.
            androidId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Log.e(TAG, "getDeviceId getAndroidId failed. ");
            e.printStackTrace();
        }

        return androidId;
    }

    /**
     * 获取 useragent
     *
     * @return useragent
     */
    public static String getUseragent() {
        // System.getProperty returns null when http.agent is unset.
        return System.getProperty("http.agent");
    }

    /**
     * 从设备获取 Mac
     *
     * @return Mac
     */
    public static String getMac() {
        String macSerial = "";
        StringBuffer sb = new StringBuffer();
        try {
            // eth1 is tried before wlan0; if neither interface exists, addr stays null and the
            // result is "".
            NetworkInterface networkInterface = NetworkInterface.getByName("eth1");
            if (networkInterface == null) {
                networkInterface = NetworkInterface.getByName("wlan0");
            }
            byte[] addr = networkInterface == null ? null : networkInterface.getHardwareAddress();
            if (addr != null) {
                for (byte b : addr) {
                    // %02X prints each byte unsigned as two upper-case hex digits, e.g. bytes
                    // {0x02, (byte) 0xAB} give "02:AB:", and the trailing colon is removed below
                    // to give "02:AB".
                    sb.append(String.format("%02X:", b));
                }
            }
            // The guard keeps deleteCharAt from running on an empty buffer when no address was
            // read.
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            macSerial = sb.toString();
        } catch (SocketException e) {
            Log.e(TAG, "getDeviceId getMac failed. ");
            e.printStackTrace();
        }
        return macSerial;
    }

    /**
     * 获取 md5
     *
     * @param input string
     * @return md5
     */
    public static String md5(String input) {
        // Null and empty input both give "" without hashing.
        if (TextUtils.isEmpty(input)) {
            return "";
        }

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, which is UTF-8 on Android, so the same
            // text hashes the same across devices.
            byte[] digest = md.digest(input.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xFF maps negative bytes into 0..255, so toHexString never yields
                // "ffffffxx"; padding turns 0x0A from "a" into "0a", giving 32 lower-case hex
                // chars in all.
                int i = b & 0xFF;
                String hex = Integer.toHexString(i);
                if (hex.length() == 1) {
                    hex = "0" + hex;
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when the MD5 algorithm is unavailable.
        return "";
    }

    public static String getMozillaAgent() {
        // Returns the four-letter text "null", not a null reference.
        return "null";
    }

}
