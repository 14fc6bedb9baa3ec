/*
 * Drives the sdk Lua library through a Device harness and checks each result against what the
 * Android shadows recorded: preferences, permission requests, started activities and log lines.
 * Each test runs Lua with lua or eval, and callbacks are passed as keep(name), with their values
 * read back in Java through waitFor(name). setUp clears the static BaseInfo.deviceId and starts a
 * fresh Device, so no test sees an id left by an earlier one.
 */
package com.welvilia.google.wansuiye.ru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.zendabex.base.BaseInfo;
import com.zendabex.base.DeviceIdLuaFunction;

import example.Device;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceFunctionsTest {
    /**
     * Request order matters: assertArrayEquals compares element by element, so write must come
     * before read.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private Device device;

    @Before
    public void setUp() throws Exception {
        BaseInfo.deviceId = null; // the in-memory cache lives as long as the process
        device = new Device();
        device.start();
    }

    @Test
    public void getAppKeyReadsTheManifestAndReportsAMissingKey() throws Exception {
        // The key is read from the cp_app_key meta-data. With that entry removed, and again with
        // no meta-data at all, the call gives an empty string.
        assertEquals("YOUR_CP_APP_KEY", device.eval("sdk.getAppKey()"));
        shadowOf(device.app.getPackageManager()).getInternalMutablePackageInfo(device.app.getPackageName())
                .applicationInfo.metaData.remove("cp_app_key");
        assertEquals("", device.eval("sdk.getAppKey()"));
        // The missing key is also posted as a custom event. Earlier events are skipped until the
        // one with id event_75, whose reserve1 carries the exception name.
        JSONObject event = device.post("/v2/custom_event").data;
        while (!event.getString("event_id").equals("event_75")) {
            event = device.post("/v2/custom_event").data;
        }
        assertTrue(event.getString("reserve1").contains("NotFoundException"));
        shadowOf(device.app.getPackageManager()).getInternalMutablePackageInfo(device.app.getPackageName())
                .applicationInfo.metaData = null; // a manifest with no meta-data at all
        assertEquals("", device.eval("sdk.getAppKey()"));
    }

    @Test
    public void getDeviceIdIsTheIdTheAdMonitorStored() {
        String id = device.eval("sdk.getDeviceId()");
        // The returned id is whatever is stored under deviceId in the DCDeviceId preferences, and
        // a second call returns the same value.
        assertEquals(device.app.getSharedPreferences("DCDeviceId", 0).getString("deviceId", ""), id);
        assertEquals(id, device.eval("sdk.getDeviceId()"));
    }

    @Test
    public void deviceIdSourcesInOrder() {
        SharedPreferences preferences = device.app.getSharedPreferences("DCDeviceId", Context.MODE_PRIVATE);
        preferences.edit().putString("deviceId", "stored").commit();
        assertEquals("stored", DeviceIdLuaFunction.getDeviceId(device.activity));

        preferences.edit().clear().commit();
        shadowOf(device.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) device.app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("imei-7");
        assertEquals("imei-7", DeviceIdLuaFunction.getDeviceId(device.activity));
        assertEquals("imei", preferences.getString("deviceType", ""));

        preferences.edit().clear().commit();
        shadowOf(device.app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        Settings.System.putString(device.app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-9");
        assertEquals("android-9", DeviceIdLuaFunction.getDeviceId(device.activity));
        assertEquals("android_id", preferences.getString("deviceType", ""));
    }

    @Test
    public void checkAndRequestPermission() {
        assertEquals("0", device.eval("sdk.checkpermission()"));
        device.lua("sdk.requestpermission(keep('permission'))");
        ShadowActivity.PermissionsRequest dialog = shadowOf(device.activity).getLastRequestedPermission();
        // One request with code 1 covers both storage permissions, so the results below are fed
        // back under that code.
        assertEquals(1, dialog.requestCode);
        assertArrayEquals(STORAGE, dialog.requestedPermissions);

        // A denied result gives statusCode=0. The grant is applied to the app before the granted
        // result so that checkpermission afterwards reads 1.
        device.activity.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("statusCode=0", device.waitFor("permission"));
        shadowOf(device.app).grantPermissions(STORAGE);
        device.activity.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("statusCode=1", device.waitFor("permission"));
        assertEquals("1", device.eval("sdk.checkpermission()"));
    }

    @Test
    public void rsaEncryptGivesOneBlockOrNothing() {
        // A short text encrypts to a single 128-byte block after Base64 decoding. 200 characters
        // don't fit in one block, and the call returns an empty string.
        assertEquals(128, Base64.decode(device.eval("sdk.rsaEncrypt('player-42')"), Base64.DEFAULT).length);
        assertEquals("", device.eval("sdk.rsaEncrypt(string.rep('x', 200))"));
    }

    @Test
    public void analyticsEventsReachTheServices() {
        device.lua("sdk.spLogin('u1') sdk.register('u1') sdk.roleviplvup('5') sdk.spPay(4.99, 'USD')");
        device.pump();
        List<String> appsFlyer = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppsFlyer")) {
            appsFlyer.add(item.msg);
        }
        // Login and register reach AppsFlyer with the user id. The third AppsFlyer line is already
        // the purchase, so the VIP level call logs nothing there before it.
        assertEquals(Arrays.asList("af_login {af_customer_user_id=u1}", "wsy_register {af_customer_user_id=u1}"), appsFlyer.subList(0, 2));
        Map<String, Object> purchase = new HashMap<>();
        // The expected line is built from a map's toString, so the revenue must be a Float, where
        // 4.99f prints as 4.99.
        purchase.put("af_revenue", 4.99f);
        purchase.put("af_content_id", "wsy_purchase");
        purchase.put("af_currency", "USD");
        assertEquals("af_purchase " + purchase, appsFlyer.get(2));
        List<String> firebase = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            // Only the event name before the first space is kept. On Firebase, register appears as
            // a second login, and the purchase appears as ecommerce_purchase with price=4.99.
            firebase.add(item.msg.substring(0, item.msg.indexOf(' ')));
        }
        assertEquals(Arrays.asList("login", "login", "viplvup", "ecommerce_purchase"), firebase);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(3).msg.contains("price=4.99"));
    }

    @Test
    public void onlineOpensTheChatForThePlayer() {
        // The arguments are user id, name, server id, language, show id, VIP level and server
        // name, matching the extras and tags checked below.
        device.lua("sdk.online('u1', 'Ivan', '7', 'ru', '1042', '5', 'Moscow')");
        Intent chat = shadowOf(device.activity).getNextStartedActivity();
        assertEquals(Arrays.asList("Ivan", "u1", "7", "ru", "1"), Arrays.asList(chat.getStringExtra("userName"),
                chat.getStringExtra("userId"), chat.getStringExtra("serverId"), chat.getStringExtra("language"),
                chat.getStringExtra("showConversationFlag")));
        Map<?, ?> metadata = (Map<?, ?>) ((Map<?, ?>) chat.getSerializableExtra("config")).get("elva-custom-metadata");
        assertEquals(Arrays.asList("WSY", "showID:1042", "viplv:5", "serverName: Moscow"), metadata.get("elva-tags"));
    }

    @Test
    public void advertisingIdAndTracking() throws Exception {
        device.lua("advertising = require 'plugin.advertisingId'");
        // Before installPlayServices the id is empty. Afterwards it equals the advertising_id
        // secure setting, and tracking reads false once limit_ad_tracking is 1.
        assertEquals("", device.eval("advertising.getAdvertisingId()"));
        device.installPlayServices();
        ContentResolver settings = device.app.getContentResolver();
        assertEquals(device.eval("advertising.getAdvertisingId()"), Settings.Secure.getString(settings, "advertising_id"));
        assertEquals("true", device.eval("tostring(advertising.isTrackingEnabled())"));
        Settings.Secure.putInt(settings, "limit_ad_tracking", 1);
        assertEquals("false", device.eval("tostring(advertising.isTrackingEnabled())"));
    }

    @Test
    public void screenshotIsAPngInTheFilesFolder() throws Exception {
        // screenshot returns a file URI string. The file lies directly in the files folder and
        // begins with the PNG signature 0x89 P N G.
        File file = new File(URI.create(device.activity.screenshot(device.activity)));
        assertEquals(device.app.getFilesDir(), file.getParentFile());
        byte[] png = Files.readAllBytes(file.toPath());
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
    }
}
