/*
 * Wraps one Facebook rewarded video ad in a process-wide singleton that loads it, keeps it fresh
 * and shows it. loadAd stores the placement and load listener, creates the ad through
 * loadNewFacebookAd and starts a timer that replaces the ad once it is invalidated. show checks
 * state, keeps the show listener and sets showing. The ad's own callbacks then report the reward
 * or the close, clear that listener, load a fresh ad and clear showing. Each listener gets at most
 * one success or close callback per registration, because it is nulled after use.
 */
package com.privenix.ads.rewardedvideo;

import android.annotation.SuppressLint;
import android.content.Context;

import com.privenix.ads.AdPlatform;
import com.privenix.ads.Logger;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAdListener;

import java.util.Timer;
import java.util.TimerTask;

public class RewardedVideoAd
{
    /**
     * The single instance, holding whatever Context the latest shared call passed.
     */
    @SuppressLint({ "StaticFieldLeak" })
    private static RewardedVideoAd sharedInstance;
    /**
     * Times in milliseconds: invalidation checks every 10 s after a 10 s delay, and a retry 20 s
     * after a load error.
     */
    private static final int PERIOD_TIME = 10000;
    private static final int PERIOD_DELAY_TIME = 10000;
    private static final int ERROR_DELAY_TIME = 20000;
    /**
     * Creates the instance once under the class lock, then overwrites its context on every call
     * outside the lock; only ads built after that use the new context.
     */
    public static RewardedVideoAd shared(final Context context) {
        synchronized (RewardedVideoAd.class) {
            if (RewardedVideoAd.sharedInstance == null) {
                RewardedVideoAd.sharedInstance = new RewardedVideoAd();
            }
        }
        RewardedVideoAd.sharedInstance.context = context;
        return RewardedVideoAd.sharedInstance;
    }
    private String placementId;
    private Context context;
    private RewardedVideoAdLoadListener loadListener;
    private RewardedVideoAdShowListener showListener;
    /**
     * True from a successful show until the close callback; while set, show refuses and reloads
     * are skipped.
     */
    private boolean showing;
    private com.facebook.ads.RewardedVideoAd fbRewardedVideoAd;
    private Timer timer;
    
    /**
     * Delegates with facebook as the only platform.
     */
    public void loadAd(final String placementId, final RewardedVideoAdLoadListener loadListener) {
        this.loadAd(placementId, new AdPlatform[] { AdPlatform.facebook }, loadListener);
    }
    
    /**
     * The platform array is ignored. Each call replaces the 10-second repeating timer of the
     * previous call.
     */
    public void loadAd(final String placementId, final AdPlatform[] adPlatforms, final RewardedVideoAdLoadListener loadListener) {
        this.placementId = placementId;
        this.loadListener = loadListener;
        this.loadNewFacebookAd();
        if (this.timer != null) {
            this.timer.cancel();
        }
        (this.timer = new Timer()).schedule(new TimerTask() {
            @Override
            public void run() {
                Logger.d("检查广告的有效性为 " + !RewardedVideoAd.this.fbRewardedVideoAd.isAdInvalidated());
                // The first run comes 10 s after loadAd, then every 10 s on the timer's background
                // thread.
                RewardedVideoAd.this.reloadInvalidatedFacebookAd();
            }
        }, PERIOD_DELAY_TIME, PERIOD_TIME);
    }
    
    public boolean isAdInvalidated() {
        return this.isAdInvalidated(AdPlatform.facebook);
    }
    
    /**
     * adPlatform is ignored, and loadAd must have run first because the ad is read without a null
     * check. When the ad is invalidated, this also triggers a reload before returning true.
     */
    public boolean isAdInvalidated(final AdPlatform adPlatform) {
        if (this.fbRewardedVideoAd.isAdInvalidated()) {
            this.reloadInvalidatedFacebookAd();
            return true;
        }
        return false;
    }
    
    public void show(final RewardedVideoAdShowListener rewardedVideoAdShowListener) {
        this.show(AdPlatform.facebook, rewardedVideoAdShowListener);
    }
    
    /**
     * Each refusal reports exactly one reason, checked in this order: already showing, not loaded,
     * invalidated. Synchronized with reloadInvalidatedFacebookAd, so a timer's reload cannot
     * replace the ad between these checks and the show.
     */
    public synchronized void show(final AdPlatform adPlatform, final RewardedVideoAdShowListener rewardedVideoAdShowListener) {
        if (this.showing) {
            rewardedVideoAdShowListener.onVideoAdNoReward(AdPlatform.facebook, NoRewardReason.lastIsDisplaying);
            return;
        }
        if (this.fbRewardedVideoAd == null || !this.fbRewardedVideoAd.isAdLoaded()) {
            rewardedVideoAdShowListener.onVideoAdNoReward(AdPlatform.facebook, NoRewardReason.notLoaded);
            return;
        }
        if (this.fbRewardedVideoAd.isAdInvalidated()) {
            rewardedVideoAdShowListener.onVideoAdNoReward(AdPlatform.facebook, NoRewardReason.invalidated);
            // The caller gets no reward for this request; only a later show can use the
            // replacement ad.
            this.reloadInvalidatedFacebookAd();
            return;
        }
        // Stored before show so that the callbacks the ad fires reach this listener.
        this.showListener = rewardedVideoAdShowListener;
        this.fbRewardedVideoAd.show();
        this.showing = true;
    }
    
    private RewardedVideoAd() {
    }
    
    /**
     * Replaces the ad only when it is absent, or when it is loaded and invalidated, so a load
     * still in progress is not restarted on each timer tick.
     */
    private synchronized void reloadInvalidatedFacebookAd() {
        if (this.showing) {
            return;
        }
        if (this.fbRewardedVideoAd == null) {
            this.loadNewFacebookAd();
            return;
        }
        if (!this.fbRewardedVideoAd.isAdLoaded()) {
            return;
        }
        if (!this.fbRewardedVideoAd.isAdInvalidated()) {
            return;
        }
        this.loadNewFacebookAd();
    }
    
    /**
     * Destroys any current ad, builds a new one for the stored context and placement, attaches the
     * callbacks and starts loading it.
     */
    private void loadNewFacebookAd() {
        if (this.fbRewardedVideoAd != null) {
            this.fbRewardedVideoAd.destroy();
        }
        (this.fbRewardedVideoAd = new com.facebook.ads.RewardedVideoAd(this.context, this.placementId)).setAdListener(new RewardedVideoAdListener() {
            @Override
            public void onError(final Ad ad, final AdError adError) {
                Logger.d(adError.getErrorMessage());
                // Each error gets its own one-shot timer.
                final Timer retryTimer = new Timer();
                retryTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Logger.d("广告加载失败，尝试重新加载");
                        // Retries on whatever ad the field holds after 20 seconds, which may be a
                        // newer one than the ad that failed; the one-shot timer then ends.
                        RewardedVideoAd.this.fbRewardedVideoAd.loadAd();
                        retryTimer.cancel();
                    }
                }, ERROR_DELAY_TIME);
            }
            
            @Override
            public void onAdLoaded(final Ad ad) {
                // Null after the first successful load, so later reloads from the timer or after a
                // close notify no one.
                if (RewardedVideoAd.this.loadListener == null) {
                    return;
                }
                RewardedVideoAd.this.loadListener.onAdLoaded(AdPlatform.facebook);
                RewardedVideoAd.this.loadListener = null;
            }
            
            @Override
            public void onAdClicked(final Ad ad) {
            }
            
            @Override
            public void onLoggingImpression(final Ad ad) {
            }
            
            @Override
            public void onRewardedVideoCompleted() {
                // Nulling the listener here means a close after a reward sends no beClosed report.
                if (RewardedVideoAd.this.showListener == null) {
                    return;
                }
                RewardedVideoAd.this.showListener.onVideoAdReward(AdPlatform.facebook);
                RewardedVideoAd.this.showListener = null;
            }
            
            @Override
            public void onRewardedVideoClosed() {
                // Reached with a listener only when the video closed before completing, for
                // example when the user skipped it.
                if (RewardedVideoAd.this.showListener != null) {
                    RewardedVideoAd.this.showListener.onVideoAdNoReward(AdPlatform.facebook, NoRewardReason.beClosed);
                    RewardedVideoAd.this.showListener = null;
                }
                // The new ad is created while showing is still true, so a timer reload in between
                // cannot replace it.
                RewardedVideoAd.this.loadNewFacebookAd();
                RewardedVideoAd.this.showing = false;
            }
        });
        this.fbRewardedVideoAd.loadAd();
    }
}
