/*
 * Connects a DorvaDor banner load to the AppLovin MAX ad-view adapter listener. loadAd checks the
 * placement and builds a DorvaDorAdLoader with two inner listeners, then requests an ad.
 * BannerAdListener receives the result asynchronously: it stores the returned view in adView and
 * hands it to MAX, or reports a failure. BannerAdEventListener turns impressions and clicks into
 * MAX display and click events and logs revenue. Both inner classes report through the
 * constructor's MAX listener.
 */
package com.dorvador.ads.mediation.applovin

import android.app.Activity
import android.view.View

import androidx.annotation.Keep

import com.dorvador.ads.mediation.log
import com.dorvador.sdk.mediation.AdError
import com.dorvador.sdk.mediation.AdEventsListener
import com.dorvador.sdk.mediation.AdRequestConfiguration
import com.dorvador.sdk.mediation.DorvaDorAdLoader
import com.dorvador.sdk.mediation.MediationAdListener
import com.dorvador.sdk.mediation.MediationBannerAd
import com.dorvador.sdk.mediation.PrecisionType
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters

/**
 * Each instance serves one banner load, and no callback can fire until loadAd has been called.
 */
@Keep
class DorvaDorMediationBannerAd(private val parameters: MaxAdapterResponseParameters,
                              private val activity: Activity,
                              private val listener: MaxAdViewAdapterListener,
                              private val serverParameter: ServerParameter?) {

    /**
     * Set only in onBannerAdLoaded and null until a load succeeds; it holds the view passed to
     * MAX.
     */
    private var adView: View?=null

    /**
     * Declared inner so it can write adView and reach the outer MAX listener; loadAd hands a new
     * instance to the loader as its ads listener.
     */
    inner class BannerAdListener: MediationAdListener(){

        override fun onBannerAdLoaded(ad: MediationBannerAd) {
            // The base class runs its handling first, and only then is MAX told.
            super.onBannerAdLoaded(ad)
            log("Applovin banner ad call success with eCPM ${ad.getECPM()}")
            // The view is stored before MAX is notified, so adView already holds the view being
            // passed on.
            adView = ad.getView()
            listener.onAdViewAdLoaded(adView)
        }

        override fun onFailure(adError: AdError) {
            log("Applovin banner ad call failed with error ${adError.getErrorMessage()}")
            // Every DorvaDor error maps to UNSPECIFIED; its message reaches only the log.
            listener.onAdViewAdLoadFailed(MaxAdapterError.UNSPECIFIED)
        }
    }

    /**
     * Turns DorvaDor display events into MAX events: an impression becomes onAdViewAdDisplayed and
     * a click becomes onAdViewAdClicked.
     */
    inner class BannerAdEventListener: AdEventsListener() {
        override fun onAdImpression() {
            listener.onAdViewAdDisplayed()
        }

        override fun onAdClicked() {
            listener.onAdViewAdClicked()
        }

        /**
         * The three-argument revenue callback only logs, and nothing reaches MAX.
         */
        override fun onAdRevenuePaid(revenue: Double, adUnitId: String, network: String) {
            log(revenue.toString(),"ad from $network with adunit $adUnitId and revenue")

        }

        /**
         * The five-argument form logs the same line, then defers to the base class with the
         * currency and precision.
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
        log("DorvaDor Applovin Banner loadAd() called")
        // If serverParameter is null, placementId comes out null here. Null or "" gives MAX
        // INVALID_CONFIGURATION and builds no loader. Because of the return, this branch has type
        // Nothing, so adLoader takes the loader's type.
        val adLoader = if (serverParameter?.placementId.isNullOrEmpty()){
            //Oops we have received invalid params from the max backend
            listener.onAdViewAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }else {
            // Each call builds a new loader wired to new listener instances.
            DorvaDorAdLoader.builder()
                .withAdsListener(BannerAdListener())
                .withAdsEventsListener(BannerAdEventListener())
                .build()
        }

        // The guard above ensures placementId is non-empty here, so the "" fallback is not
        // reached. The bid price range may be null and is passed as is.
        adLoader.loadAd(
            AdRequestConfiguration.builder(activity, serverParameter?.placementId?:"")
                .yieldGroupBidPriceRange(serverParameter?.yieldGroupBidPriceRange).build()
        )
    }
}
