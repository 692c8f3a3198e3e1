/*
 * Connects AppLovin MAX mediation to the DorvaDor SDK for banner, interstitial and rewarded ads,
 * and fails native loads with a fixed error. MAX calls initialize first, which reports
 * INITIALIZING at once and then success or failure when DorvaDor finishes. Each load call parses
 * the response's custom parameters and goes through ensureInitializedAndLoad, then builds and
 * loads an ad object for its format. The initialized flag lives in the companion object, so one
 * successful initialization serves every adapter instance. The held interstitial and rewarded ads
 * belong to this instance and are read again by the show calls.
 */
package com.dorvador.ads.mediation.applovin

import android.app.Activity
import android.os.Bundle
import android.util.Log
import androidx.annotation.Keep
import com.dorvador.ads.mediation.log
import com.dorvador.sdk.mediation.DorvaDor
import com.dorvador.sdk.mediation.AdapterStatus
import com.dorvador.sdk.mediation.InitializationListener
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdViewAdapter
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.MaxInterstitialAdapter
import com.applovin.mediation.adapter.MaxRewardedAdapter
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.mediation.adapters.MediationAdapterBase
import com.applovin.sdk.AppLovinSdk

@Keep
class DorvaDorMediationAdapter(appLovinSdk: AppLovinSdk?) : MediationAdapterBase(appLovinSdk),
    MaxAdViewAdapter,
    MaxInterstitialAdapter, MaxRewardedAdapter {

    // In this Adapter, we always assume to have only one interstitial ad and one rewarded ad

    private var interstitialAd: DorvaDorMediationInterstitialAd? = null
    /**
     * Replaced each time a rewarded load reaches onReady and read by showRewardedAd, so a second
     * load before showing drops the earlier object.
     */
    private var rewardedAd: DorvaDorMediationRewardedAd? = null

    // Runs onReady once the SDK is initialized, initializing it first if that has not happened yet
    private fun ensureInitializedAndLoad(
        activity: Activity,
        onReady: () -> Unit,
        onFailure: () -> Unit
    ) {
        // The flag is set only after a non-empty status list, so after an earlier failed attempt
        // it stays false and this path initializes again on the next load.
        if (isInitialized) {
            onReady()
            return
        }
        log("DorvaDor SDK not initialized, performing fallback initialization before ad load")
        log("DorvaDor remote config snapshot length: ${DorvaDor.getRemoteConfigSnapshot().length}")
        log("DorvaDor remote config snapshot (first 200 chars): ${DorvaDor.getRemoteConfigSnapshot().take(200)}")
        val context = activity.applicationContext
        // Both initialization paths call setFromCustomAdapter before initializeSdk, in the same
        // order.
        DorvaDor.setFromCustomAdapter()
        DorvaDor.initializeSdk(context, listener = object : InitializationListener {
            override fun onInitializationComplete(adapterStatus: List<AdapterStatus>) {
                // An empty status list counts as failure: the flag stays false and onFailure lets
                // the caller report a load error to MAX.
                if (adapterStatus.isNotEmpty()) {
                    isInitialized = true
                    log("DorvaDor SDK fallback initialization complete $adapterStatus")
                    // onReady runs inside the SDK callback, so the ad object is built when
                    // initialization completes, not during this call.
                    onReady()
                } else {
                    log("DorvaDor SDK fallback initialization failed: empty adapter status")
                    log("DorvaDor remote config after fallback: ${DorvaDor.getRemoteConfigSnapshot().take(200)}")
                    onFailure()
                }
            }
        })
    }

    override fun getAdapterVersion(): String = BuildConfig.ADAPTER_VERSION
    override fun getSdkVersion(): String = "2.7.0"

    /**
     * Clears only this instance's ad references; the shared isInitialized flag stays set, so a new
     * adapter instance skips initialization.
     */
    override fun onDestroy() {
        interstitialAd = null
        rewardedAd = null
    }

    override fun initialize(
        maxAdapterInitializationParameters: MaxAdapterInitializationParameters?,
        activity: Activity?,
        onCompletionListener: MaxAdapter.OnCompletionListener?
    ) {
        log("initialize called")

        // MAX gets INITIALIZING straight away, and a second onCompletion with the final status
        // follows from the SDK callback.
        onCompletionListener?.onCompletion(
                MaxAdapter.InitializationStatus.INITIALIZING,
                "Dorvador SDK initialization in progress"
            )
        // When activity is null the block is skipped and the SDK is not initialized here, so a
        // later load runs the fallback initialization in ensureInitializedAndLoad.
        activity?.applicationContext?.let { context ->
            DorvaDor.setFromCustomAdapter()
            DorvaDor.initializeSdk(context, listener = object : InitializationListener {
                override fun onInitializationComplete(adapterStatus: List<AdapterStatus>) {
                    if (adapterStatus.isNotEmpty()) {
                        // Setting the shared flag here lets later loads call onReady immediately.
                        isInitialized = true
                         onCompletionListener?.onCompletion(
                            MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS,
                            "Dorvador SDK initialized successfully"
                        )
                    } else {
                        onCompletionListener?.onCompletion(
                            MaxAdapter.InitializationStatus.INITIALIZED_FAILURE,
                            "Dorvador SDK initialization failed: empty adapter status"
                        )
                    }
                    // Logged on both success and failure, after MAX has been told the result.
                    log("Dorvador SDK initialized for Applovin $adapterStatus")
                }
            })
        }
    }

    override fun loadInterstitialAd(
        maxAdapterResponseParameters: MaxAdapterResponseParameters,
        activity: Activity,
        maxInterstitialAdapterListener: MaxInterstitialAdapterListener
    ) {
        // A missing custom-parameter Bundle becomes an empty one, so extractServerParameter gets a
        // non-null argument and, with no keys present, returns a ServerParameter whose fields are
        // both null.
        val customParameters = maxAdapterResponseParameters.customParameters ?: Bundle()
        val serverParams = extractServerParameter(customParameters)
        log("loadInterstitialAd (Applovin) called with placement ${serverParams?.placementId}")

        // Parameters are parsed before initialization, and serverParams is null if parsing failed;
        // it is passed on unchanged to the ad object.
        ensureInitializedAndLoad(activity, {
            interstitialAd = DorvaDorMediationInterstitialAd(
                maxAdapterResponseParameters,
                activity,
                maxInterstitialAdapterListener,
                serverParams
            )
            interstitialAd?.loadAd()
        }, {
            // An initialization failure creates no ad object and is reported to MAX as an
            // UNSPECIFIED load error.
            maxInterstitialAdapterListener.onInterstitialAdLoadFailed(MaxAdapterError.UNSPECIFIED)
        })
    }

    override fun showInterstitialAd(
        maxAdapterResponseParameters: MaxAdapterResponseParameters,
        activity: Activity,
        maxInterstitialAdapterListener: MaxInterstitialAdapterListener
    ) {
        // Copied to a local val so Kotlin can smart-cast the mutable property after the null
        // check.
        val interstitialAd = this.interstitialAd
        if (interstitialAd == null) {
            // Reached when no load has got as far as onReady, or onDestroy cleared the reference,
            // so MAX gets AD_NOT_READY.
            maxInterstitialAdapterListener.onInterstitialAdDisplayFailed(MaxAdapterError.AD_NOT_READY)
            return
        }
        interstitialAd.showAd()
    }

    override fun loadRewardedAd(
        maxAdapterResponseParameters: MaxAdapterResponseParameters,
        activity: Activity,
        maxRewardedAdapterListener: MaxRewardedAdapterListener
    ) {
        val customParameters = maxAdapterResponseParameters.customParameters ?: Bundle()
        val serverParams = extractServerParameter(customParameters)
        log("loadRewardedAd (Applovin) called with placement ${serverParams?.placementId}")

        ensureInitializedAndLoad(activity, {
            rewardedAd = DorvaDorMediationRewardedAd(
                maxAdapterResponseParameters,
                activity,
                maxRewardedAdapterListener,
                serverParams
            )
            rewardedAd?.loadAd()
        }, {
            maxRewardedAdapterListener.onRewardedAdLoadFailed(MaxAdapterError.UNSPECIFIED)
        })
    }

    override fun showRewardedAd(
        maxAdapterResponseParameters: MaxAdapterResponseParameters,
        activity: Activity,
        maxRewardedAdapterListener: MaxRewardedAdapterListener
    ) {
        // When rewardedAd is null the safe call yields null and the elvis reports AD_NOT_READY to
        // the listener.
        rewardedAd?.showAd()?: maxRewardedAdapterListener.onRewardedAdDisplayFailed(MaxAdapterError.AD_NOT_READY)
    }

    override fun loadAdViewAd(
        maxAdapterResponseParameters: MaxAdapterResponseParameters,
        adFormat: MaxAdFormat,
        activity: Activity,
        maxAdViewAdapterListener: MaxAdViewAdapterListener
    ) {
        Log.d("checkHere", "loadAdViewAd() ${maxAdapterResponseParameters.customParameters} ${maxAdapterResponseParameters.bidResponse} ${maxAdapterResponseParameters.thirdPartyAdPlacementId}")
        val customParameters = maxAdapterResponseParameters.customParameters ?: Bundle()
        val serverParams = extractServerParameter(customParameters)
        log("loadBannerAd (Applovin) called placement=${serverParams?.placementId}")
        ensureInitializedAndLoad(activity, {
            // Banner objects are not kept in a field; each one is created and loaded inside
            // onReady and the adapter holds no reference to it afterwards.
            DorvaDorMediationBannerAd(
                maxAdapterResponseParameters,
                activity,
                maxAdViewAdapterListener,
                serverParams
            ).loadAd()
        }, {
            maxAdViewAdapterListener.onAdViewAdLoadFailed(MaxAdapterError.UNSPECIFIED)
        })
    }

    override fun loadNativeAd(
        maxAdapterResponseParameters: MaxAdapterResponseParameters,
        activity: Activity,
        maxNativeAdAdapterListener: MaxNativeAdAdapterListener
    ) {
        log("loadNativeAd() is not implemented for DorvaDor - returning NOT_IMPLEMENTED")
        // Native requests always fail at once with the companion's NOT_IMPLEMENTED error, code
        // -5300, without touching DorvaDor initialization.
        maxNativeAdAdapterListener.onNativeAdLoadFailed(NOT_IMPLEMENTED)
    }

    companion object {
        /**
         * Keys read by extractServerParameter: the parameter entry holds a JSON string, and the
         * other two keys are looked up inside that JSON or, when it is absent, directly in the
         * Bundle.
         */
        const val KEY_YIELD_GROUP_BID_PRICE = "yield_group_bid_price_range"
        const val KEY_PARAMETER = "parameter"
        const val KEY_PLACEMENT_ID = "placement_id"

        const val ERROR_CODE_NOT_IMPLEMENTED = -5300
        const val ERROR_MSG_NOT_IMPLEMENTED = "This ad format is not supported by this adapter"
        val NOT_IMPLEMENTED: MaxAdapterError = MaxAdapterError(
            ERROR_CODE_NOT_IMPLEMENTED,
            ERROR_MSG_NOT_IMPLEMENTED
        )

        // Shared by all adapter instances
        @Volatile
        private var isInitialized = false
    }
}
