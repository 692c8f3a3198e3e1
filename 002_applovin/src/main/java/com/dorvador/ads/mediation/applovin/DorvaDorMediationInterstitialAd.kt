/*
 * Adapts a DorvaDor interstitial to the AppLovin MAX interstitial adapter listener in two phases.
 * loadAd checks the placement and starts a load. InterstitialAdListener either stores the loaded
 * ad in interstitialAd and tells MAX it is ready, or reports a failure. showAd displays the stored
 * ad. InterstitialEventListener forwards impression, click and close events to MAX, and on close
 * it clears interstitialAd so that showAd reports AD_NOT_READY until another load succeeds.
 */
package com.dorvador.ads.mediation.applovin

import android.app.Activity

import androidx.annotation.Keep

import com.dorvador.ads.mediation.log
import com.dorvador.sdk.mediation.AdError
import com.dorvador.sdk.mediation.AdRequestConfiguration
import com.dorvador.sdk.mediation.DorvaDorAdLoader
import com.dorvador.sdk.mediation.InterstitialAdEventsListener
import com.dorvador.sdk.mediation.MediationAdListener
import com.dorvador.sdk.mediation.MediationInterstitialAd
import com.dorvador.sdk.mediation.PrecisionType
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters

@Keep
class DorvaDorMediationInterstitialAd(private val parameters: MaxAdapterResponseParameters,
                                    private val activity: Activity,
                                    private val listener: MaxInterstitialAdapterListener,
                                    private val serverParameter: ServerParameter?) {

    /**
     * State shared by the load callback and showAd: it is non-null from a successful load until
     * onAdClosed.
     */
    private var interstitialAd: MediationInterstitialAd? = null

    inner class InterstitialAdListener: MediationAdListener(){

        override fun onInterstitialAdLoaded(ad: MediationInterstitialAd) {
            super.onInterstitialAdLoaded(ad)
            log("Applovin Interstitial loaded with eCPM = ${ad.getECPM()}")
            // The ad is stored before MAX hears it is loaded, so a showAd made from that
            // notification finds it.
            interstitialAd = ad
            listener.onInterstitialAdLoaded()
        }

        override fun onFailure(adError: AdError) {
            log("Applovin Interstitial failed: ${adError.getErrorMessage()}")
            // All load errors become UNSPECIFIED; the DorvaDor message is only logged.
            listener.onInterstitialAdLoadFailed(MaxAdapterError.UNSPECIFIED)
        }
    }

    /**
     * Registered through withInterstitialAdEventsListener; it turns DorvaDor lifecycle events into
     * MAX interstitial events.
     */
    inner class InterstitialEventListener: InterstitialAdEventsListener(){
        override fun onAdImpression() {
            listener.onInterstitialAdDisplayed()
        }

        /**
         * Opening is ignored; MAX learns of the display from onAdImpression instead.
         */
        override fun onAdOpened() {}

        override fun onAdClicked() {
            listener.onInterstitialAdClicked()
        }

        override fun onAdClosed() {
            listener.onInterstitialAdHidden()
            // The ad is cleared after hidden is reported, so any later showAd fails with
            // AD_NOT_READY until the next load.
            interstitialAd = null
        }

        /**
         * The three-argument revenue callback only logs.
         */
        override fun onAdRevenuePaid(revenue: Double, adUnitId: String, network: String) {
            log(revenue.toString(),"ad from $network with adunit $adUnitId and revenue")
        }

        /**
         * This form logs, then passes currency and precision on to the base class.
         */
        override fun onAdRevenuePaid(
            revenue: Double,
            adUnitId: String,
            network: String,
            currency: String,
            precisionType: PrecisionType
        ) {
            log(revenue.toString(),"ad from $network with adunit $adUnitId and revenue")
            super.onAdRevenuePaid(revenue, adUnitId, network, currency, precisionType)
        }
    }

    fun loadAd(){
        log("DorvaDor Applovin Interstitial loadAd() called")
        // A null or empty placementId, including the case where serverParameter is null, fails the
        // load with INVALID_CONFIGURATION before any loader exists.
        val adLoader = if (serverParameter?.placementId.isNullOrEmpty()){
            //Oops we have received invalid params from the max backend
            listener.onInterstitialAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }else {
            // A new loader is built per call, and its two listeners share this object's
            // interstitialAd.
            DorvaDorAdLoader.builder()
                .withAdsListener(InterstitialAdListener())
                .withInterstitialAdEventsListener(
                    InterstitialEventListener())
                .build()
        }

        // The guard has already ensured a non-empty placementId, so the "" fallback is not used.
        // The price range may be null.
        adLoader.loadAd(
            AdRequestConfiguration.builder(activity, serverParameter?.placementId?:"")
                .yieldGroupBidPriceRange(serverParameter?.yieldGroupBidPriceRange).build()
        )
    }

    /**
     * Must follow a successful load; with no stored ad, MAX gets AD_NOT_READY and nothing is
     * shown.
     */
    fun showAd(){
        if (interstitialAd == null){
            listener.onInterstitialAdDisplayFailed(MaxAdapterError.AD_NOT_READY)
            return
        }

        // The ?. is needed because interstitialAd is a mutable property that cannot be smart-cast;
        // the check above already ruled out null.
        interstitialAd?.showAd(activity)

        // Logged after the show call, so it appears even if the display later fails.
        log("DorvaDor Applovin Interstitial showAd() called")
    }
}
