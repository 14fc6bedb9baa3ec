/*
 * Runs the whole app once under Robolectric, in order. It builds a Device, installs the store with
 * two products and the services package, starts LuaActivity, loads the game's Lua, and then
 * alternates between a Lua step and the part the player or system plays: granting permissions,
 * answering sign-in and purchase screens, and running started services. After each step it blocks
 * in Device.waitFor until the matching Lua callback has recorded something, or drains the tracking
 * server, and prints each observation with a "[host]" prefix. device.lua needs the Lua state that
 * Device receives from its runtime listener, so start() must come before any step.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.PlayStoreBillingService;
import com.dc.admonitor.sdk.Longe9ADMonitorSDK;
import com.facebook.AccessToken;
import com.privenix.ads.AdPlatform;
import com.privenix.ads.rewardedvideo.NoRewardReason;
import com.privenix.ads.rewardedvideo.RewardedVideoAd;
import com.privenix.ads.rewardedvideo.RewardedVideoAdShowListener;
import com.vk.api.sdk.VK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;

import loopback.LoopbackServer;

/**
 * The example: starts the app as Android does under Robolectric, runs the game's Lua
 * (example/main.lua) step by step, and plays the device and the player in between. It prints
 * what the Lua callbacks, the stand-ins and the tracking server receive. Run it with
 * `mvn -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Set fresh at the top of run(); printTrackingServer reads its server, so it must not be
     * called before that.
     */
    private Device device;

    @Test
    public void run() throws Exception {
        device = new Device();
        // The store and the services package are installed before start(), so code that runs while
        // the app starts already finds them. The billing helper's setup, for one, reports billing
        // unavailable when no service answers the bind intent.
        PlayStoreBillingService store = device.installPlayStore();
        store.addProduct("id1", 990000, "USD");
        store.addProduct("id2", 4990000, "USD");
        device.installPlayServices();
        device.start();
        host("LuaActivity started from the manifest; sdk is registered");
        // main.lua defines the global steps table that every later device.lua call uses; the path
        // is relative, so the test has to run from the project root.
        device.lua(new String(Files.readAllBytes(Paths.get("example/main.lua")), StandardCharsets.UTF_8));

        device.lua("steps.device()");
        // Prints whatever the device step made the app send, waiting up to five seconds for the
        // first event.
        printTrackingServer();

        device.lua("steps.permission()");
        // Takes the request that steps.permission() just made, so its request code and permission
        // names can be echoed back.
        ShadowActivity.PermissionsRequest dialog = shadowOf(device.activity).getLastRequestedPermission();
        host("permission dialog (request " + dialog.requestCode + "): the player allows "
                + String.join(", ", dialog.requestedPermissions));
        // Grants in the shadow application first, so permission checks made while the result is
        // handled agree with it; each 0 in the array is PackageManager.PERMISSION_GRANTED.
        shadowOf(device.app).grantPermissions(dialog.requestedPermissions);
        device.activity.onRequestPermissionsResult(dialog.requestCode, dialog.requestedPermissions, new int[] {0, 0});
        device.waitFor("requestpermission");

        device.lua("steps.analytics()");
        // Pumping first lets queued work write its log lines before ShadowLog is read.
        device.pump();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("FirebaseAnalytics") || item.tag.equals("AppsFlyer")) {
                host(item.tag + " got " + item.msg);
            }
        }
        host("chat opened: " + extras(shadowOf(device.activity).getNextStartedActivity()));

        // screenshot returns a file URI string; the next line turns it into a plain path, quoted
        // in single quotes for Lua.
        String screenshot = device.activity.screenshot(device.activity);
        host("screenshot: " + screenshot);
        device.lua("steps.share('" + new File(URI.create(screenshot)).getPath() + "')");
        // Each getNextStartedActivity call removes one started intent, so the two calls print two
        // different intents.
        host("share dialog (newest first): " + extras(shadowOf(device.activity).getNextStartedActivity()));
        host("share dialog: " + extras(shadowOf(device.activity).getNextStartedActivity()));

        device.lua("steps.googleLogin()");
        // device.answer delivers RESULT_OK with these extras to the newest screen started for a
        // result; waitFor then pumps until the Lua callback has run.
        device.answer(Activity.RESULT_OK, new Intent().putExtra("id", "g-1001").putExtra("email", "ivan@example.com"));
        device.waitFor("googleLogin");
        device.lua("steps.FBLogin()");
        device.answer(Activity.RESULT_OK, new Intent().putExtra("user_id", "fb-2002").putExtra("access_token", "fb-token"));
        device.waitFor("FBLogin");
        device.lua("steps.FBLogout()");
        // Checks that logging out really cleared the SDK's current token, not just the game's
        // state.
        host("Facebook signed in after FBLogout: " + (AccessToken.getCurrentAccessToken() != null));
        device.lua("steps.vklogin()");
        device.answer(Activity.RESULT_OK, new Intent().putExtra("user_id", 3003));
        device.waitFor("vklogin");
        device.lua("steps.vklogout()");
        host("VK signed in after vklogout: " + VK.isLoggedIn());

        device.lua("steps.prices()");
        device.waitFor("getRemoteIAPList");
        device.lua("steps.pay()");
        // In IabHelper.handleActivityResult, non-null data with RESULT_CANCELED takes the last
        // branch and gives IABHELPER_USER_CANCELLED, so the RESPONSE_CODE extra is not read there.
        int requestCode = device.answerPurchase(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        host("purchase screen (request " + requestCode + "): the player leaves it unpaid");
        device.waitFor("pay");
        device.lua("steps.query()");
        device.waitFor("query");
        device.lua("steps.inventory()");
        device.waitFor("inventory");

        // A fixed seed gives the same 40000 bytes on every run; they are served under
        // /files/name.bin on the loopback server.
        byte[] file = new byte[40000];
        new Random(7).nextBytes(file);
        device.server.serveFile("name.bin", file);
        String rootPath = new File(device.app.getFilesDir(), "downloads").getPath();
        device.lua("steps.download('" + device.server.url() + "/files/name.bin', '" + rootPath + "')");
        // The download step starts a service; runStartedServices creates it once and delivers each
        // started intent to it.
        device.runStartedServices();
        // waitFor clears got.download after taking it, so each pass reads only the records added
        // since the last one, until the newest ends with progress=100.
        while (!device.waitFor("download").endsWith("progress=100")) {
            device.pump();
        }
        // Runs any service that was started after the download finished.
        device.runStartedServices();
        host("downloaded file holds the served bytes: "
                + Arrays.equals(file, Files.readAllBytes(Paths.get(rootPath, "name.bin"))));

        // Sends an extension event straight to the ad monitor, bypassing Lua; the payload is a
        // JSON string.
        Longe9ADMonitorSDK.getInstance().extensionEvent("{\"role\":\"Ivan\",\"level\":5}");
        printTrackingServer();

        RewardedVideoAd video = RewardedVideoAd.shared(device.app);
        video.loadAd("placement-1", platform -> host("rewarded video loaded: " + platform));
        device.pump();
        RewardedVideoAdShowListener showListener = new RewardedVideoAdShowListener() {
            @Override
            public void onVideoAdReward(AdPlatform platform) {
                host("rewarded video: reward from " + platform);
            }

            @Override
            public void onVideoAdNoReward(AdPlatform platform, NoRewardReason reason) {
                host("rewarded video: no reward from " + platform + ", " + reason);
            }
        };
        // The same listener is passed to two shows in a row, and each show prints what it reports.
        video.show(showListener);
        video.show(showListener);
        device.pump();

        // Stopping the activity may make the app send more events, so the server is drained again
        // afterwards.
        device.controller.stop();
        printTrackingServer();
        // The monitor is torn down before the server stops.
        Longe9ADMonitorSDK.destroyMonitorSDK();
        device.server.stop();
    }

    /** Prints the events that reached the tracking server. */
    private void printTrackingServer() throws InterruptedException {
        // drainPosts waits up to five seconds for the first event, then keeps reading until a
        // second passes with none.
        for (LoopbackServer.Post post : device.drainPosts()) {
            // optString gives an empty string when the event has no event_id.
            host("tracking server got " + post.path + " " + post.data.optString("event_id") + " " + post.data);
        }
    }

    /**
     * Formats as the action followed by key=value pairs; Bundle key order is not fixed, so pairs
     * may print in any order.
     */
    private static String extras(Intent intent) {
        Bundle extras = intent.getExtras();
        StringBuilder text = new StringBuilder(intent.getAction());
        for (String key : extras.keySet()) {
            text.append(' ').append(key).append('=').append(extras.get(key));
        }
        return text.toString();
    }

    /**
     * The prefix sets these lines apart from what the app and the Lua print calls write.
     */
    private static void host(String text) {
        System.out.println("[host] " + text);
    }
}
