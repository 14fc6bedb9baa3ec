// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): the called members only.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    /** Nothing to set up for the stand-in. */
    public static void sdkInitialize(Context context) {
    }
}
