/*
 * Unlike the banner adapter, this keeps the loaded DorvaDor interstitial so it can be shown later.
 * The load listener stores that ad and the callback returned by onSuccess, and both stay null
 * after a failure. showAd needs an Activity and delegates to the stored ad. The event listener
 * forwards clicks, impressions, opens and closes through the stored callback, and only logs
 * revenue.
 */
package com.dorvador.ads.mediation.adapter

import android.app.Activity
import android.content.Context
import androidx.annotation.Keep
import com.dorvador.ads.mediation.log
import com.dorvador.sdk.mediation.AdRequestConfiguration
import com.dorvador.sdk.mediation.DorvaDorAdLoader
import com.dorvador.sdk.mediation.InterstitialAdEventsListener
import com.dorvador.sdk.mediation.MediationAdListener
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration

/**
 * Adapter for one interstitial request. loadAd starts the DorvaDor load, and the results and events
 * are relayed to the Google mediation callbacks.
 */
@Keep
class DorvaDorMediationInterstitialAd(
    private val configuration: MediationInterstitialAdConfiguration,
    private val callback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>,
    private val serverParameter: ServerParameter?
) : MediationInterstitialAd {

    /**
     * Null until onInterstitialAdLoaded runs, so showAd before a successful load does nothing.
     */
    private var interstitialAd: com.dorvador.sdk.mediation.MediationInterstitialAd? = null
    private var interstitialAdCallback: MediationInterstitialAdCallback? = null

    fun loadAd() {
        val loader = DorvaDorAdLoader.builder()
            .withAdsListener(InterstitialAdListener())
            .withInterstitialAdEventsListener(InterstitialEventListener())
            .build()

        // A missing serverParameter gives an empty placement id and a null price range, as in the
        // banner adapter.
        loader.loadAd(
            AdRequestConfiguration.builder(configuration.context, serverParameter?.placementId ?: "")
                .yieldGroupBidPriceRange(serverParameter?.yieldGroupBidPriceRange)
                .build()
        )
    }

    override fun showAd(context: Context) {
        // Showing needs an Activity. Any other context is logged, nothing is shown, and code 506
        // is reported through the show callback instead.
        if (context is Activity) {
            log("interstitial ad shown")
            // If no ad has loaded, this safe call skips the show and no failure is reported.
            interstitialAd?.showAd(context)
        } else {
            log("interstitial failed activity context is required")
            // Before a successful load this callback is still null, so the 506 error is dropped as
            // well.
            interstitialAdCallback?.onAdFailedToShow(AdError(506, "Activity context is required", ""))
        }
    }

    inner class InterstitialAdListener : MediationAdListener() {
        override fun onInterstitialAdLoaded(ad: com.dorvador.sdk.mediation.MediationInterstitialAd) {
            super.onInterstitialAdLoaded(ad)
            log("interstitial ad call success with eCPM ${ad.eCPM}")
            // The ad is stored before onSuccess, so a showAd call made from within that callback
            // finds it.
            interstitialAd = ad
            interstitialAdCallback = callback.onSuccess(this@DorvaDorMediationInterstitialAd)
        }

        override fun onFailure(adError: com.dorvador.sdk.mediation.AdError) {
            log("interstitial ad call failed with error ${adError.errorMessage}")
            // The error maps as in the banner adapter: the code is unchanged, a null message
            // becomes empty, and the domain is empty.
            callback.onFailure(
                AdError(adError.errorCode, adError.errorMessage ?: "", "")
            )
        }
    }

    inner class InterstitialEventListener : InterstitialAdEventsListener() {
        override fun onAdClicked() {
            interstitialAdCallback?.reportAdClicked()
        }

        override fun onAdImpression() {
            interstitialAdCallback?.reportAdImpression()
        }

        /**
         * Open and close are relayed only after onSuccess has set the callback.
         */
        override fun onAdOpened() {
            interstitialAdCallback?.onAdOpened()
        }

        override fun onAdClosed() {
            interstitialAdCallback?.onAdClosed()
        }

        override fun onAdRevenuePaid(revenue: Double, adUnitId: String, network: String) {
            // Revenue goes to the log only, as in the banner adapter.
            log(revenue.toString(), "ad from $network with adunit $adUnitId and revenue")
        }

    }

}
