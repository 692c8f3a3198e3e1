/*
 * Connects Google Mobile Ads mediation to the DorvaDor SDK. initialize starts the SDK and reports
 * success only when the SDK returns a non-empty adapter status list, and records that in a flag
 * shared by every instance. Each load method follows the same path. It parses the server
 * "parameter" entry through extractServerParameter and stops if parsing has already reported an
 * error. It then calls ensureInitializedAndLoad, which starts the load at once when the flag is
 * set and otherwise initializes the SDK first. The load goes to a separate ad class for each
 * format, together with the original callback, or the callback gets error code 11 if that fallback
 * initialization fails.
 */
package com.dorvador.ads.mediation.adapter

import android.content.Context

import androidx.annotation.Keep

import com.dorvador.ads.mediation.log
import com.dorvador.sdk.mediation.DorvaDor
import com.dorvador.sdk.mediation.AdapterStatus
import com.dorvador.sdk.mediation.InitializationListener
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.VersionInfo
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAd
import com.google.android.gms.ads.mediation.MediationAppOpenAdCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAdConfiguration
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.mediation.NativeAdMapper

import unnamed.DorvadorMediationRewardedInterstitialAd

@Keep
class DorvaDorMediationAdapter : Adapter() {

    /**
     * KEY_PARAMETER names the bundle entry, and the other two keys are read from the JSON object
     * stored in that entry.
     */
    companion object {
        const val KEY_PLACEMENT_ID = "placement_id"
        const val KEY_YIELD_GROUP_BID_PRICE = "yield_group_bid_price_range"
        const val KEY_PARAMETER = "parameter"
        @Volatile
        private var isInitialized = false
    }

    /**
     * When the flag is set, onReady runs right away on the caller's thread. Otherwise onReady or
     * onFailure runs later, from the SDK initialization listener. Each listener callback calls
     * exactly one of the two.
     */
    private fun ensureInitializedAndLoad(
        context: Context,
        onReady: () -> Unit,
        onFailure: () -> Unit
    ) {
        if (isInitialized) {
            onReady()
            return
        }

        "DorvaDor SDK not initialized, performing fallback initialization before ad load".log()
        // The SDK is marked as coming from this adapter before initializeSdk runs, in the same
        // order that initialize uses.
        DorvaDor.also { it.setFromCustomAdapter() }.initializeSdk(
            context,
            object : InitializationListener {
                override fun onInitializationComplete(adapterStatus: List<AdapterStatus>) {
                    // An empty status list counts as failure, as it does in initialize. The flag
                    // then stays false, so the next load tries the fallback initialization again.
                    if (adapterStatus.isNotEmpty()) {
                        isInitialized = true
                        "DorvaDor SDK fallback initialization complete $adapterStatus".log()
                        onReady()
                    } else {
                        "DorvaDor SDK fallback initialization failed: empty adapter status".log()
                        onFailure()
                    }
                }
            }
        )
    }

    override fun getVersionInfo(): VersionInfo {
        val versionString = BuildConfig.ADAPTER_VERSION
        val splits = versionString.split(".")
        if (splits.size >= 3) {
            return VersionInfo(
                splits[0].toInt(),
                splits[1].toInt(),
                splits[2].toInt()
            )
        }
        return VersionInfo(0, 0, 0)
    }

    override fun getSDKVersionInfo(): VersionInfo {
        // The SDK version is written here as a literal and is not read from the SDK. "2.6.2"
        // splits into three parts and gives VersionInfo(2, 6, 2).
        val versionString = "2.6.2"
        val splits = versionString.split(".")
        if (splits.size >= 3) {
            return VersionInfo(
                splits[0].toInt(),
                splits[1].toInt(),
                splits[2].toInt()
            )
        }
        return VersionInfo(0, 0, 0)
    }

    /**
     * This is the mediation startup entry point. A successful run sets the shared flag, so later
     * loads skip the fallback initialization in ensureInitializedAndLoad.
     */
    override fun initialize(
        context: Context,
        initializationCompleteCallback: InitializationCompleteCallback,
        mediationConfigurations: List<MediationConfiguration>
    ) {
        "Custom Adapter init called".log()
        DorvaDor.also {
            it.setFromCustomAdapter()
        }.initializeSdk(context, object : InitializationListener {
            override fun onInitializationComplete(adapterStatus: List<AdapterStatus>) {
                if (adapterStatus.isNotEmpty()) {
                    isInitialized = true
                    // The flag is set before success is reported, so a load started from the
                    // success callback already sees the SDK as ready.
                    initializationCompleteCallback.onInitializationSucceeded()
                    "Dorvador sdk initialized $adapterStatus".log()
                } else {
                    "Dorvador sdk initialization failed: empty adapter status".log()
                    // The failure message goes back to the mediation layer, and the flag stays
                    // false, so later loads fall back to initializing the SDK themselves.
                    initializationCompleteCallback.onInitializationFailed("DorvaDor SDK initialization failed: empty adapter status")
                }
            }
        })
    }


    override fun loadNativeAdMapper(
        configuration: MediationNativeAdConfiguration,
        callback: MediationAdLoadCallback<NativeAdMapper, MediationNativeAdCallback>
    ) {
        val serverParameters = configuration.serverParameters
        // Null when the bundle has no parameter entry or its JSON fails to parse. A parse failure
        // has already reported code 10, so the load stops there.
        val parameter = extractServerParameter(serverParameters, callback)
        // A bundle with no "parameter" entry passes this check. The load then continues with
        // parameter null, so the log prints null for placement and price, and the ad class
        // receives null.
        if (parameter == null && serverParameters.getString(KEY_PARAMETER) != null) return

        val placementId = parameter?.placementId
        val bidPrice = parameter?.yieldGroupBidPriceRange

        "load native ad called placement is $placementId bidPrice is $bidPrice".log()

        // The ad object is built only inside onReady, after the SDK is known to be initialized,
        // and it receives the original load callback.
        ensureInitializedAndLoad(
            context = configuration.context,
            onReady = {
                DorvaDorMediationNativeAd(configuration, callback, parameter).loadAd()
            },
            onFailure = {
                callback.onFailure(AdError(11, "DorvaDor SDK fallback initialization failed", ""))
            }
        )
    }

    override fun loadBannerAd(
        configuration: MediationBannerAdConfiguration,
        callback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>
    ) {
        val serverParameters = configuration.serverParameters
        val parameter = extractServerParameter(serverParameters, callback)
        // This is the same parse-failure guard as in the native path. The banner, interstitial,
        // rewarded, app open and rewarded interstitial methods repeat these steps and differ only
        // in the ad class they build.
        if (parameter == null && serverParameters.getString(KEY_PARAMETER) != null) return

        val placementId = parameter?.placementId
        val bidPrice = parameter?.yieldGroupBidPriceRange

        "load banner ad called placement is $placementId bidPrice is $bidPrice".log()

        ensureInitializedAndLoad(
            context = configuration.context,
            onReady = {
                DorvaDorMediationBannerAd(configuration, callback, parameter).loadAd()
            },
            onFailure = {
                callback.onFailure(AdError(11, "DorvaDor SDK fallback initialization failed", ""))
            }
        )
    }

    override fun loadInterstitialAd(
        configuration: MediationInterstitialAdConfiguration,
        callback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
    ) {
        val serverParameters = configuration.serverParameters
        val parameter = extractServerParameter(serverParameters, callback)
        // Returning here after a parse error keeps the callback from getting a second failure from
        // this load.
        if (parameter == null && serverParameters.getString(KEY_PARAMETER) != null) return

        val placementId = parameter?.placementId
        val bidPrice = parameter?.yieldGroupBidPriceRange

        "load interstitial ad called placement is $placementId bidPrice is $bidPrice".log()

        ensureInitializedAndLoad(
            context = configuration.context,
            onReady = {
                DorvaDorMediationInterstitialAd(configuration, callback, parameter).loadAd()
            },
            onFailure = {
                callback.onFailure(AdError(11, "DorvaDor SDK fallback initialization failed", ""))
            }
        )
    }

    override fun loadRewardedAd(
        configuration: MediationRewardedAdConfiguration,
        callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
    ) {
        val serverParameters = configuration.serverParameters
        val parameter = extractServerParameter(serverParameters, callback)
        // When this returns, the rewarded callback has already received code 10 from
        // extractServerParameter.
        if (parameter == null && serverParameters.getString(KEY_PARAMETER) != null) return

        val placementId = parameter?.placementId
        val bidPrice = parameter?.yieldGroupBidPriceRange

        "load rewarded ad called placement is $placementId bidPrice is $bidPrice".log()

        ensureInitializedAndLoad(
            context = configuration.context,
            onReady = {
                DorvadorMediationRewardedAd(configuration, callback, parameter).loadAd()
            },
            onFailure = {
                callback.onFailure(AdError(11, "DorvaDor SDK fallback initialization failed", ""))
            }
        )
    }

    override fun loadAppOpenAd(
        configuration: MediationAppOpenAdConfiguration,
        callback: MediationAdLoadCallback<MediationAppOpenAd, MediationAppOpenAdCallback>
    ) {
        val serverParameters = configuration.serverParameters
        val parameter = extractServerParameter(serverParameters, callback)
        // The guard reads the bundle entry a second time so it can tell a missing entry from a
        // parse failure, because both give a null parameter.
        if (parameter == null && serverParameters.getString(KEY_PARAMETER) != null) return

        val placementId = parameter?.placementId
        val bidPrice = parameter?.yieldGroupBidPriceRange

        "load appopen ad called placement is $placementId bidPrice is $bidPrice".log()

        ensureInitializedAndLoad(
            context = configuration.context,
            onReady = {
                DorvadorMediationAppOpenAd(configuration, callback, parameter).loadAd()
            },
            onFailure = {
                callback.onFailure(AdError(11, "DorvaDor SDK fallback initialization failed", ""))
            }
        )
    }

    /**
     * Rewarded interstitial uses the rewarded configuration and callback types, but it builds a
     * separate ad class.
     */
    override fun loadRewardedInterstitialAd(
        configuration: MediationRewardedAdConfiguration,
        callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
    ) {
        val serverParameters = configuration.serverParameters
        val parameter = extractServerParameter(serverParameters, callback)
        if (parameter == null && serverParameters.getString(KEY_PARAMETER) != null) return

        val placementId = parameter?.placementId
        val bidPrice = parameter?.yieldGroupBidPriceRange

        "load rewarded inter ad called placement is $placementId bidPrice is $bidPrice".log()

        ensureInitializedAndLoad(
            context = configuration.context,
            onReady = {
                DorvadorMediationRewardedInterstitialAd(configuration, callback, parameter).loadAd()
            },
            onFailure = {
                callback.onFailure(AdError(11, "DorvaDor SDK fallback initialization failed", ""))
            }
        )
    }
}
