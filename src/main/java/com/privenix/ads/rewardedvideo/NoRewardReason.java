/*
 * Why a show request ended without a reward being granted.
 */
package com.privenix.ads.rewardedvideo;

public enum NoRewardReason
{
    beClosed, notLoaded, lastIsDisplaying, invalidated, 
}
