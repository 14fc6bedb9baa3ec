/*
 * Callback fired once when the requested ad first loads.
 */
package com.privenix.ads.rewardedvideo;

import com.privenix.ads.AdPlatform;

public interface RewardedVideoAdLoadListener
{
    void onAdLoaded(final AdPlatform adPlatform);
}
