// Stand-in for the DorvaDor ads SDK, which no registry here serves (see README.md).
package com.dorvador.sdk.mediation

/** Hears how a load ends: the ad of the placement's format, or why there is none. */
abstract class MediationAdListener {
    open fun onBannerAdLoaded(ad: MediationBannerAd) {}
    open fun onInterstitialAdLoaded(ad: MediationInterstitialAd) {}
    open fun onRewardedAdLoaded(ad: MediationRewardedAd) {}
    open fun onAppOpenAdLoaded(ad: MediationAppOpenAd) {}
    open fun onNativeAdLoaded(ad: MediationNativeAd) {}
    open fun onFailure(adError: AdError) {}
}

/** Hears what a loaded ad does. */
abstract class AdEventsListener {
    open fun onAdClicked() {}
    open fun onAdImpression() {}
    open fun onAdRevenuePaid(revenue: Double, adUnitId: String, network: String) {}

    /** Hands on to the three-argument report unless overridden. */
    open fun onAdRevenuePaid(
        revenue: Double,
        adUnitId: String,
        network: String,
        currency: String,
        precisionType: PrecisionType
    ) = onAdRevenuePaid(revenue, adUnitId, network)
}

abstract class InterstitialAdEventsListener : AdEventsListener() {
    open fun onAdOpened() {}
    open fun onAdClosed() {}
}

abstract class AppOpenAdEventsListener : InterstitialAdEventsListener() {
    /** The ad could not be shown. */
    open fun onFailure(adError: AdError?) {}
}

abstract class RewardedAdEventsListener : AdEventsListener() {
    open fun onVideoStart() {}
    open fun onVideoComplete() {}
    open fun onUserEarnedReward(reward: Reward) {}
    open fun onVideoClosed() {}
}
