/*
 * Loads a DorvaDor banner and hands it to Google mobile ads mediation. loadAd builds a DorvaDor
 * loader with one listener for the load result and one for ad events, then requests the placement
 * from serverParameter. On success, the result listener stores the DorvaDor view and passes this
 * adapter to the load callback, keeping the banner callback it returns. Click and impression
 * events are forwarded through that stored callback, so events that come before a successful load
 * are dropped.
 */
package com.dorvador.ads.mediation.adapter

import android.view.View
import androidx.annotation.Keep
import com.dorvador.ads.mediation.log
import com.dorvador.sdk.mediation.AdError
import com.dorvador.sdk.mediation.AdEventsListener
import com.dorvador.sdk.mediation.AdRequestConfiguration
import com.dorvador.sdk.mediation.DorvaDorAdLoader
import com.dorvador.sdk.mediation.MediationAdListener
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration

@Keep
class DorvaDorMediationBannerAd(
    private val configuration: MediationBannerAdConfiguration,
    private val callback: MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>,
    private val serverParameter: ServerParameter?
) : MediationBannerAd {

    /**
     * Holds the value returned by callback.onSuccess. It stays null while loading and after a
     * failed load, which makes the event forwarding below do nothing.
     */
    private var bannerAdCallback: MediationBannerAdCallback? = null
    private var adView: View? = null

    fun loadAd() {
        val loader = DorvaDorAdLoader.builder()
            .withAdsListener(BannerAdListener())
            .withAdsEventsListener(BannerAdEventListener())
            .build()

        // With no serverParameter, the request uses an empty placement id and a null price range.
        loader.loadAd(
            AdRequestConfiguration.builder(configuration.context, serverParameter?.placementId ?: "")
                .yieldGroupBidPriceRange(serverParameter?.yieldGroupBidPriceRange)
                .build()
        )
    }

    override fun getView(): View {
        // Before a successful load, this returns a new empty View on the configuration context
        // instead of failing.
        return adView ?: View(configuration.context)
    }

    inner class BannerAdListener : MediationAdListener() {
        override fun onBannerAdLoaded(ad: com.dorvador.sdk.mediation.MediationBannerAd) {
            super.onBannerAdLoaded(ad)
            log("banner ad call success with eCPM ${ad.eCPM}")
            // The view is stored before onSuccess, so getView already returns it if it is called
            // from within that callback.
            adView = ad.view
            bannerAdCallback = callback.onSuccess(this@DorvaDorMediationBannerAd)
        }

        override fun onFailure(adError: AdError) {
            log("banner ad call failed with error ${adError.errorMessage}")
            // The DorvaDor error code passes through unchanged. A null message becomes an empty
            // string, and the domain is left empty.
            callback.onFailure(
                com.google.android.gms.ads.AdError(
                    adError.errorCode,
                    adError.errorMessage ?: "",
                    ""
                )
            )
        }
    }

    inner class BannerAdEventListener : AdEventsListener() {

        override fun onAdClicked() {
            bannerAdCallback?.reportAdClicked()
        }

        override fun onAdImpression() {
            bannerAdCallback?.reportAdImpression()
        }

        override fun onAdRevenuePaid(revenue: Double, adUnitId: String, network: String) {
            // Revenue is only logged and is never reported to the mediation callback.
            log(revenue.toString(), "ad from $network with adunit $adUnitId and revenue")
        }

    }

}
