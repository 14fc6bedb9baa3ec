/*
 * Lua-callable function "getDeviceId" that returns a device id. The id is cached for the process
 * in BaseInfo.deviceId and across runs in the "DCDeviceId" preferences file, the same file and
 * keys Tools.getDeviceId uses. On a miss the static getDeviceId tries IMEI, ANDROID_ID, MAC and
 * then a random UUID, saving the first non-empty value with a deviceType tag through apply.
 * Because the UUID step has no emptiness check, a normal return is never empty.
 */
package com.zendabex.base;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.UUID;

public class DeviceIdLuaFunction implements NamedJavaFunction {

    @Override
    public String getName() {
        return "getDeviceId";
    }

    @Override
    public int invoke(LuaState luaState) {

        // The preferences are read only while the process cache is null or empty; later calls
        // reuse BaseInfo.deviceId.
        if(BaseInfo.deviceId == null || BaseInfo.deviceId.equals("")){
            System.out.println("getDeviceId: BaseInfo.deviceId.equals");
            BaseInfo.deviceId = getDeviceId(CoronaEnvironment.getCoronaActivity());
        }
        System.out.println("getDeviceId: " + BaseInfo.deviceId);
        luaState.pushString(BaseInfo.deviceId);

        // One value, the id string, was pushed onto the Lua stack.
        return 1;
    }

    public static String getDeviceId(Activity activity) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("DCDeviceId", Context.MODE_PRIVATE);
        String deviceId = sharedPreferences.getString("deviceId", "");

        if(!"".equals(deviceId)){
            return deviceId;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();

        //IMEI
        deviceId = getIMEI(activity);
        // The null check matters because getDeviceId and Settings getString can both return null.
        if(deviceId != null && !"".equals(deviceId)){
            editor.putString("deviceId", deviceId);
            editor.putString("deviceType", "imei");
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so a later read in this process already sees the id.
            editor.apply();
            return  deviceId;
        }

        //android_id
        deviceId = getAndroidId(activity);
        if(deviceId != null && !"".equals(deviceId)){
            editor.putString("deviceId", deviceId);
            editor.putString("deviceType", "android_id");
            editor.apply();
            return  deviceId;
        }

        //Mac address
        deviceId = getMac();
        if(deviceId != null && !"".equals(deviceId)){
            editor.putString("deviceId", deviceId);
            editor.putString("deviceType", "macAddress");
            editor.apply();
            return  deviceId;
        }

        //生成
        deviceId = UUID.randomUUID().toString().replace("-", "");
        editor.putString("deviceId", deviceId);
        editor.putString("deviceType", "uuid");
        editor.apply();
        return deviceId;
    }

    private static String getIMEI(Activity activity) {
        String idString = "";
        try {
            // From API 23, READ_PHONE_STATE is a runtime permission. Without it, a request is made
            // only when the rationale flag is true, and this call still returns "" at once without
            // waiting, so the caller moves on to ANDROID_ID.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE)) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
                    }
                } else {
                    idString = ((TelephonyManager) activity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                }
            }else{
                // Below API 23 the permission is granted at install, so the id is read directly.
                idString = ((TelephonyManager) activity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return idString;
    }

    private static String getAndroidId(Activity activity) {

        // No try/catch here, so an exception from the settings lookup reaches getDeviceId and
        // invoke.
        return Settings.System.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Same interface order and output format as Tools.getMac, but without logging.
     */
    private static String getMac() {
        String macSerial = "";
        StringBuffer sb = new StringBuffer();
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName("eth1");
            if (networkInterface == null) {
                networkInterface = NetworkInterface.getByName("wlan0");
            }
            byte[] addr = networkInterface == null ? null : networkInterface.getHardwareAddress();
            if (addr != null) {
                for (byte b : addr) {
                    // Each byte prints as two upper-case hex digits plus a colon, e.g. {0x02,
                    // (byte) 0xAB} gives "02:AB:", and the trailing colon is removed below.
                    sb.append(String.format("%02X:", b));
                }
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            macSerial = sb.toString();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return macSerial;
    }
}
