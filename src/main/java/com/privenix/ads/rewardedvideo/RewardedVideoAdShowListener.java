/*
 * Outcome of a show: a reward on completion, otherwise no reward with its reason.
 */
package com.privenix.ads.rewardedvideo;

import com.privenix.ads.AdPlatform;

public interface RewardedVideoAdShowListener
{
    void onVideoAdReward(final AdPlatform adPlatform);
    
    void onVideoAdNoReward(final AdPlatform adPlatform, final NoRewardReason reason);
}
