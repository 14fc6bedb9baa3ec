/*
 * Checks Facebook, Google and VK sign-in and Facebook sharing from Lua. A login is started with a
 * kept callback, the test answers the started screen through Device.answer or a direct
 * onActivityResult, and the callback's value is read with waitFor. Results reach Lua through
 * broadcast receivers. The tests therefore also check that the Google receiver is gone once two
 * pending logins are answered, and that broadcasts addressed to another package reach no callback.
 */
package com.welvilia.google.wansuiye.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.vk.api.sdk.VK;

import example.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        device.start();
    }

    @Test
    public void fbLoginSignsInOrCancelsAndFbLogoutSignsOut() {
        device.lua("sdk.FBLogin(keep('fb'))");
        device.answer(Activity.RESULT_OK, new Intent().putExtra("user_id", "fb-1").putExtra("access_token", "t"));
        // Success gives statusCode=0 with the uid from the result, and sets the access token that
        // FBLogout then clears. A cancel gives statusCode=1 and an empty uid.
        assertEquals("statusCode=0,uid=fb-1", device.waitFor("fb"));
        assertNotNull(AccessToken.getCurrentAccessToken());
        device.lua("sdk.FBLogout()");
        assertNull(AccessToken.getCurrentAccessToken());

        device.lua("sdk.FBLogin(keep('fb'))");
        device.answer(Activity.RESULT_CANCELED, null);
        assertEquals("statusCode=1,uid=", device.waitFor("fb"));
    }

    @Test
    public void googleLoginSignsInOrCancels() {
        device.lua("sdk.googleLogin(keep('google'))");
        // answer returns the intent that started the sign-in screen, and that intent carries the
        // configured server client id.
        Intent screen = device.answer(Activity.RESULT_OK, new Intent().putExtra("id", "g-1").putExtra("email", "a@example.com"));
        assertEquals("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com", screen.getStringExtra("serverClientId"));
        assertEquals("email=a@example.com,statusCode=0,uid=g-1", device.waitFor("google"));

        device.lua("sdk.googleLogin(keep('google'))");
        device.answer(Activity.RESULT_CANCELED, null);
        assertEquals("email=,statusCode=1,uid=", device.waitFor("google"));
    }

    @Test
    public void aSecondGoogleLoginBeforeTheResultGetsItToo() {
        // Both logins start before any result arrives. The single answer reaches both callbacks,
        // and the googleLogin receiver is already unregistered once the second callback has its
        // value.
        device.lua("sdk.googleLogin(keep('g1')) sdk.googleLogin(keep('g2'))");
        device.answer(Activity.RESULT_OK, new Intent().putExtra("id", "g-3").putExtra("email", "c@example.com"));
        assertEquals("email=c@example.com,statusCode=0,uid=g-3", device.waitFor("g2"));
        assertFalse(shadowOf(device.app).hasReceiverForIntent(new Intent("googleLogin")));
        assertEquals("email=c@example.com,statusCode=0,uid=g-3", device.waitFor("g1"));
    }

    @Test
    public void vkLoginSignsInAndVkLogoutSignsOut() {
        device.lua("sdk.vklogin(keep('vk'))");
        // The VK user id arrives as an int extra and comes back as uid=77.
        device.answer(Activity.RESULT_OK, new Intent().putExtra("user_id", 77));
        assertEquals("statusCode=0,uid=77", device.waitFor("vk"));
        assertTrue(VK.isLoggedIn());
        device.lua("sdk.vklogout()");
        assertFalse(VK.isLoggedIn());

        device.lua("sdk.vklogin(keep('vk'))");
        device.answer(Activity.RESULT_CANCELED, null);
        // A cancelled VK login gives the callback nothing, so got.vk stays nil even after pump.
        device.pump();
        assertNull(device.eval("got.vk"));
    }

    @Test
    public void fbShareShowsTheLinkOrThePhoto() throws Exception {
        device.lua("sdk.FBShare('link', 'https://example.com/game')");
        Intent dialog = shadowOf(device.activity).getNextStartedActivity();
        // A link share passes the URL as a Uri extra. An image share loads the file at the given
        // path and passes it as a bitmap in the photos list, checked here by its width of 6.
        assertEquals(Uri.parse("https://example.com/game"), dialog.getParcelableExtra("link"));

        File image = new File(device.app.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        device.lua("sdk.FBShare('image', '" + image.getPath() + "')");
        ArrayList<Bitmap> photos = shadowOf(device.activity).getNextStartedActivity().getParcelableArrayListExtra("photos");
        assertEquals(6, photos.get(0).getWidth());
    }

    @Test
    public void activityResultsAreRoutedByRequestCode() {
        device.lua("sdk.googleLogin(keep('google')) sdk.vklogin(keep('vk'))");
        // An unknown request code is ignored. The VK code completes the VK login and also gives
        // the pending Google login its cancelled form. Google's own results use request code 1000.
        shadowOf(device.activity).callOnActivityResult(9999, Activity.RESULT_OK, null);
        device.pump();
        assertNull(device.eval("got.google"));

        shadowOf(device.activity).callOnActivityResult(VK.VK_REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("user_id", 5));
        assertEquals("statusCode=0,uid=5", device.waitFor("vk"));
        assertEquals("email=,statusCode=1,uid=", device.waitFor("google"));

        device.lua("sdk.googleLogin(keep('google'))");
        shadowOf(device.activity).callOnActivityResult(1000, Activity.RESULT_OK, new Intent().putExtra("id", "g-2").putExtra("email", "b@example.com"));
        assertEquals("email=b@example.com,statusCode=0,uid=g-2", device.waitFor("google"));
    }

    @Test
    public void receiversIgnoreBroadcastsForAnotherPackage() {
        device.lua("sdk.FBLogin(keep('fb')) sdk.googleLogin(keep('google')) sdk.vklogin(keep('vk')) sdk.requestpermission(keep('permission'))");
        Bundle vk = new Bundle();
        vk.putInt("statusCode", 0);
        // Each receiver gets its own action with a success status, but addressed to com.other.app,
        // so none of the kept callbacks may receive anything.
        deliver(new FBLoginLuaFunction.FacebookBroadcastReceiver(), new Intent("fbLogin").putExtra("statusCode", "0"));
        deliver(new GoolgeLoginLuaFunction.GoogleBroadcastReceiver(), new Intent("googleLogin").putExtra("statusCode", "0"));
        deliver(new VKLoginLuaFunction.SDKBroadcastReceiver(), new Intent("vksdk.action").putExtra("vksdk", vk));
        deliver(new PermissionRequestLuaFunction.SDKBroadcastReceiver(), new Intent("permissionbroadcast.ru").putExtra("type", 1));
        device.pump();
        assertNull(device.eval("got.fb or got.google or got.vk or got.permission"));
    }

    private void deliver(BroadcastReceiver receiver, Intent intent) {
        receiver.onReceive(device.activity, intent.setPackage("com.other.app"));
    }
}
