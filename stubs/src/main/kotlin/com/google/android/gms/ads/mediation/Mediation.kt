// Stand-in for the Google Mobile Ads mediation API, which no registry here serves: the types a
// custom adapter implements and the ones its host hands it, with only the members that 001_com and
// its host example use.
package com.google.android.gms.ads.mediation

import android.content.Context
import android.os.Bundle
import android.view.View
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.VersionInfo
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.rewarded.RewardItem

/** The class a host creates by name and drives. */
abstract class Adapter {
    abstract fun getVersionInfo(): VersionInfo
    abstract fun getSDKVersionInfo(): VersionInfo
    abstract fun initialize(
        context: Context,
        initializationCompleteCallback: InitializationCompleteCallback,
        mediationConfigurations: List<MediationConfiguration>
    )
    /**
     * All six load methods are abstract in this stub, so a subclass must implement every format.
     * In the Google Mobile Ads SDK they have default bodies that fail the load through the
     * callback's onFailure.
     */
    abstract fun loadBannerAd(
        configuration: MediationBannerAdConfiguration,
        callback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>
    )
    abstract fun loadInterstitialAd(
        configuration: MediationInterstitialAdConfiguration,
        callback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
    )
    abstract fun loadRewardedAd(
        configuration: MediationRewardedAdConfiguration,
        callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
    )
    abstract fun loadRewardedInterstitialAd(
        configuration: MediationRewardedAdConfiguration,
        callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
    )
    abstract fun loadAppOpenAd(
        configuration: MediationAppOpenAdConfiguration,
        callback: MediationAdLoadCallback<MediationAppOpenAd, MediationAppOpenAdCallback>
    )
    abstract fun loadNativeAdMapper(
        configuration: MediationNativeAdConfiguration,
        callback: MediationAdLoadCallback<NativeAdMapper, MediationNativeAdCallback>
    )
}

interface InitializationCompleteCallback {
    fun onInitializationSucceeded()
    fun onInitializationFailed(error: String)
}

/** One configured ad source; the adapter only receives the list. */
class MediationConfiguration

interface MediationAdLoadCallback<T, M> {
    fun onSuccess(ad: T): M
    fun onFailure(adError: AdError)
}

/** What the host gives each load: its context and the server parameters. */
open class MediationAdConfiguration(val context: Context, val serverParameters: Bundle)
class MediationBannerAdConfiguration(context: Context, serverParameters: Bundle) :
    MediationAdConfiguration(context, serverParameters)
class MediationInterstitialAdConfiguration(context: Context, serverParameters: Bundle) :
    MediationAdConfiguration(context, serverParameters)
class MediationRewardedAdConfiguration(context: Context, serverParameters: Bundle) :
    MediationAdConfiguration(context, serverParameters)
class MediationAppOpenAdConfiguration(context: Context, serverParameters: Bundle) :
    MediationAdConfiguration(context, serverParameters)
class MediationNativeAdConfiguration(context: Context, serverParameters: Bundle) :
    MediationAdConfiguration(context, serverParameters)

interface MediationBannerAd {
    fun getView(): View
}

interface MediationInterstitialAd {
    fun showAd(context: Context)
}

interface MediationRewardedAd {
    fun showAd(context: Context)
}

interface MediationAppOpenAd {
    fun showAd(context: Context)
}

interface MediationAdCallback {
    fun reportAdClicked()
    fun reportAdImpression()
}

interface MediationBannerAdCallback : MediationAdCallback

interface MediationNativeAdCallback : MediationAdCallback

interface MediationInterstitialAdCallback : MediationAdCallback {
    fun onAdOpened()
    fun onAdClosed()
    fun onAdFailedToShow(adError: AdError)
}

interface MediationAppOpenAdCallback : MediationInterstitialAdCallback

interface MediationRewardedAdCallback : MediationInterstitialAdCallback {
    fun onVideoStart()
    fun onVideoComplete()
    fun onUserEarnedReward(rewardItem: RewardItem)
}

/** Holds the native assets an adapter sets; the host lays them out and hands back the views. */
open class NativeAdMapper {
    var headline: String? = null
    var body: String? = null
    var callToAction: String? = null
    var icon: NativeAd.Image? = null
    var images: List<NativeAd.Image>? = null
    var mediaView: View? = null
    var overrideClickHandling = false
    var overrideImpressionRecording = false

    open fun recordImpression() {}

    open fun handleClick(view: View) {}

    open fun trackViews(
        view: View,
        clickableAssetViews: Map<String, View>,
        nonClickableAssetViews: Map<String, View>
    ) {}
}
