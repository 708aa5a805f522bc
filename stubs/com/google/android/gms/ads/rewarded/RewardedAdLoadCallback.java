// Stand-in for Google Mobile Ads' RewardedAdLoadCallback: told when a rewarded ad is ready.
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdLoadCallback {
    public void onAdLoaded(RewardedAd rewardedAd) {
    }
}
