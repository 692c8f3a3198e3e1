/*
 * Bridges a Dorvador app open ad into Google Mobile Ads mediation. loadAd builds a
 * DorvaDorAdLoader with two inner listeners: AppOpenAdListener receives the load result, and
 * AppOpenEventListener relays show-time events. A successful load stores the Dorvador ad and the
 * callback Google returns from onSuccess. showAd and the event relays read these two fields, so
 * they do nothing until a load has succeeded.
 */
package com.dorvador.ads.mediation.adapter

import android.app.Activity
import android.content.Context

import androidx.annotation.Keep

import com.dorvador.ads.mediation.log
import com.dorvador.sdk.mediation.AdRequestConfiguration
import com.dorvador.sdk.mediation.DorvaDorAdLoader
import com.dorvador.sdk.mediation.AppOpenAdEventsListener
import com.dorvador.sdk.mediation.MediationAdListener
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAd
import com.google.android.gms.ads.mediation.MediationAppOpenAdCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAdConfiguration

/**
 * Handles loading and showing app open ads
 */
@Keep
class DorvadorMediationAppOpenAd(
    private val configuration: MediationAppOpenAdConfiguration,
    private val callback: MediationAdLoadCallback<MediationAppOpenAd, MediationAppOpenAdCallback>,
    private val serverParameter: ServerParameter?,
) : MediationAppOpenAd {

    /**
     * Set only in onAppOpenAdLoaded; while it is null, showAd with an Activity does nothing.
     */
    private var appOpenAd: com.dorvador.sdk.mediation.MediationAppOpenAd? = null

    /**
     * Holds the value returned by callback.onSuccess, so events that arrive before a successful
     * load reach nobody.
     */
    private var appOpenCallBack: MediationAppOpenAdCallback? = null

    /**
     * Call this before showAd. When serverParameter or its placementId is null, an empty string is
     * sent as the placement id, and a null price range is passed on unchanged. The result comes
     * back through AppOpenAdListener rather than as a return value.
     */
    fun loadAd() {
        DorvaDorAdLoader.builder().withAdsListener(AppOpenAdListener())
            .withAppOpenAdEventsListener(AppOpenEventListener()).build()
            .loadAd(
                AdRequestConfiguration.builder(
                    configuration.context,
                    serverParameter?.placementId ?: ""
                ).yieldGroupBidPriceRange(serverParameter?.yieldGroupBidPriceRange).build()
            )
    }

    /**
     * Dorvador's showAd needs an Activity. Any other Context is reported to Google as a show
     * failure with code 506, and that report is also lost if no load has succeeded.
     */
    override fun showAd(context: Context) {
        if (context is Activity) {
            log("interstitial ad shown")
            appOpenAd?.showAd(context)
        } else {
            log("interstitial failed activity context is required")
            appOpenCallBack?.onAdFailedToShow(
                AdError(
                    506,
                    "Activity context is required",
                    ""
                )
            )
        }
    }

    inner class AppOpenAdListener : MediationAdListener() {

        override fun onAppOpenAdLoaded(ad: com.dorvador.sdk.mediation.MediationAppOpenAd) {
            super.onAppOpenAdLoaded(ad)
            log("interstitial ad call success with eCPM ${ad.eCPM}")
            // The ad is stored before success is reported, so it is in place by the time Google
            // can call showAd.
            appOpenAd = ad
            appOpenCallBack = callback.onSuccess(this@DorvadorMediationAppOpenAd)
        }

        override fun onFailure(adError: com.dorvador.sdk.mediation.AdError) {
            log("interstitial ad call failed with error ${adError.errorMessage}")
            // A null message becomes an empty string, because Google's AdError takes a non-null
            // message.
            callback.onFailure(AdError(adError.errorCode, adError.errorMessage ?: "", ""))
        }
    }

    inner class AppOpenEventListener : AppOpenAdEventsListener() {
        override fun onAdClicked() {
            appOpenCallBack?.reportAdClicked()
        }

        override fun onAdClosed() {
            appOpenCallBack?.onAdClosed()
        }

        /**
         * A null error is ignored. Unlike the load path, a null message here becomes the text
         * "null" through toString.
         */
        override fun onFailure(adError: com.dorvador.sdk.mediation.AdError?) {
            if (adError != null)
                appOpenCallBack?.onAdFailedToShow(
                    AdError(
                        adError.errorCode,
                        adError.errorMessage.toString(),
                        ""
                    )
                )
        }

        override fun onAdImpression() {
            appOpenCallBack?.reportAdImpression()
        }

        override fun onAdOpened() {
            appOpenCallBack?.onAdOpened()
        }

        /**
         * Revenue is only logged and is not passed on to Google.
         */
        override fun onAdRevenuePaid(revenue: Double, adUnitId: String, network: String) {
            log(revenue.toString(), "ad from $network with adunit $adUnitId and revenue")
        }

    }

}
