// Stand-in for Google Play services' AdvertisingIdClient (Play services on the device, not
// rebuilt). The device keeps its advertising id in the secure setting "advertising_id", made on
// first use, and the player's choice in "limit_ad_tracking" (1 limits ad tracking).
package com.google.android.gms.ads.identifier;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

public class AdvertisingIdClient {
    /**
     * This stub works on any thread; the real call throws when made on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        ContentResolver resolver = context.getContentResolver();
        String id = Settings.Secure.getString(resolver, "advertising_id");
        if (id == null) {
            id = UUID.randomUUID().toString();
            Settings.Secure.putString(resolver, "advertising_id", id);
        }
        return new Info(id, Settings.Secure.getInt(resolver, "limit_ad_tracking", 0) == 1);
    }

    public static class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
