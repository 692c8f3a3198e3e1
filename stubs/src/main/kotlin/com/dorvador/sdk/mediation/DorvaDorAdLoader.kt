// Stand-in for the DorvaDor ads SDK, which no registry here serves (see README.md).
package com.dorvador.sdk.mediation

import android.content.Context
import android.os.Handler
import android.os.Looper

class AdRequestConfiguration private constructor(
    val context: Context,
    val placementId: String,
    val yieldGroupBidPriceRange: String?
) {
    class Builder internal constructor(private val context: Context, private val placementId: String) {
        private var yieldGroupBidPriceRange: String? = null

        /** "low-high": only a placement whose eCPM lies in it may fill the request. */
        fun yieldGroupBidPriceRange(range: String?) = apply { yieldGroupBidPriceRange = range }

        fun build() = AdRequestConfiguration(context, placementId, yieldGroupBidPriceRange)
    }

    companion object {
        @JvmStatic
        fun builder(context: Context, placementId: String) = Builder(context, placementId)
    }
}

/** Loads the ad of a placement and hands it, or why there is none, to the ads listener. */
class DorvaDorAdLoader private constructor(
    private val adsListener: MediationAdListener,
    private val events: AdEventsListener
) {
    fun loadAd(request: AdRequestConfiguration) {
        val id = request.placementId
        val range = request.yieldGroupBidPriceRange
        val placement = DorvaDor.placements[id]
        val error = when {
            !DorvaDor.isInitialized -> AdError(ERROR_NOT_INITIALIZED, "DorvaDor SDK is not initialized")
            id.isEmpty() -> AdError(ERROR_EMPTY_PLACEMENT, "The placement id is empty")
            placement == null -> AdError(ERROR_UNKNOWN_PLACEMENT, "No placement $id")
            !holds(range, placement.ecpm) -> AdError(ERROR_NO_FILL, "No ad of $id in the price range $range")
            else -> null
        }
        Handler(Looper.getMainLooper()).post {
            if (error != null) adsListener.onFailure(error) else deliver(placement!!, request.context)
        }
    }

    private fun deliver(placement: Placement, context: Context) = when (placement.format) {
        "banner" -> adsListener.onBannerAdLoaded(MediationBannerAd(context, placement, events))
        "interstitial" -> adsListener.onInterstitialAdLoaded(MediationInterstitialAd(placement, events))
        "rewarded" -> adsListener.onRewardedAdLoaded(MediationRewardedAd(placement, events))
        "app_open" -> adsListener.onAppOpenAdLoaded(MediationAppOpenAd(placement, events))
        else -> adsListener.onNativeAdLoaded(MediationNativeAd(context, placement, events))
    }

    /** No range holds every price. */
    private fun holds(range: String?, ecpm: Double): Boolean {
        if (range.isNullOrBlank()) return true
        val bounds = range.split("-").map { it.trim().toDoubleOrNull() ?: return false }
        return bounds.size == 2 && ecpm in bounds[0]..bounds[1]
    }

    class Builder internal constructor() {
        private var adsListener: MediationAdListener = object : MediationAdListener() {}
        private var events: AdEventsListener = object : AdEventsListener() {}

        fun withAdsListener(listener: MediationAdListener) = apply { adsListener = listener }
        fun withAdsEventsListener(listener: AdEventsListener) = apply { events = listener }
        fun withInterstitialAdEventsListener(listener: InterstitialAdEventsListener) = withAdsEventsListener(listener)
        fun withRewardedAdEventsListener(listener: RewardedAdEventsListener) = withAdsEventsListener(listener)
        fun withAppOpenAdEventsListener(listener: AppOpenAdEventsListener) = withAdsEventsListener(listener)
        fun build() = DorvaDorAdLoader(adsListener, events)
    }

    companion object {
        const val ERROR_NOT_INITIALIZED = 1
        const val ERROR_EMPTY_PLACEMENT = 2
        const val ERROR_UNKNOWN_PLACEMENT = 3
        const val ERROR_NO_FILL = 4
        const val ERROR_ALREADY_SHOWN = 5

        @JvmStatic
        fun builder() = Builder()
    }
}
