// Stand-in for Google Sign-In's GoogleSignInClient (a sign-in service, not rebuilt): its sign-in
// screen asks for what the options request.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .putExtra("requestEmail", options.emailRequested)
                .putExtra("serverClientId", options.serverClientId);
    }
}
