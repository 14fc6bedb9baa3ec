package com.welvilia.google.wansuiye.ru;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;

/**
 * Process-wide holder for the Google sign-in client, created lazily through the holder-class
 * idiom.
 */
public class Constant {
    private GoogleSignInClient googleSignInClient;

    public final static Constant getInstance()
    {
        return ConstantHolder.INSTANCE;
    }

    private Constant(){

    }
    /**
     * The JVM loads this class only on the first getInstance call, so the single instance is built
     * lazily and exactly once, without locking.
     */
    private static class ConstantHolder
    {
        private static final Constant INSTANCE=new Constant();
    }

    /**
     * Replaces any client set before. Only the last one is kept.
     */
    public void setGoogleSignInClient(GoogleSignInClient googleSignInClient) {
        this.googleSignInClient = googleSignInClient;
    }

}
