/*
 * Bridges a DorvaDor native ad into Google Mobile Ads native mediation. loadAd builds a DorvaDor
 * loader with a load listener and an events listener, then requests an ad for the server's
 * placement id. When the ad loads, NativeAdListener downloads the logo and main image off the main
 * thread. It then hands a mapper to callback.onSuccess on the main thread and keeps the returned
 * MediationNativeAdCallback. NativeAdEventListener uses that stored callback to forward clicks and
 * impressions, and drops them while it is still null. A load failure is converted to a Google
 * AdError and reported through callback.onFailure.
 */
package com.dorvador.ads.mediation.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.annotation.Keep
import com.dorvador.ads.mediation.log
import com.dorvador.sdk.mediation.AdError
import com.dorvador.sdk.mediation.AdEventsListener
import com.dorvador.sdk.mediation.AdRequestConfiguration
import com.dorvador.sdk.mediation.DorvaDorAdLoader
import com.dorvador.sdk.mediation.MediationAdListener
import com.dorvador.sdk.mediation.MediationNativeAd
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.gms.ads.mediation.NativeAdMapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Adapts an DorvaDor native ad to the Google Mobile Ads mediation contract. The load result is
 * reported once through callback, as either onSuccess or onFailure.
 */
@Keep
class DorvaDorMediationNativeAd(
    private val configuration: MediationNativeAdConfiguration,
    private val callback: MediationAdLoadCallback<NativeAdMapper, MediationNativeAdCallback>,
    private val serverParameter: ServerParameter?) {

    /**
     * Copies the loaded ad's text, media view and downloaded images onto the NativeAdMapper fields
     * Google reads; the context is used later to open the landing page.
     */
    inner class DorvaDorMediationNativeAdMapper(
        private val context : Context,
        private val nativeAd : MediationNativeAd,
        imageAssets: MediationImageAssets) : NativeAdMapper() {

        init {
            // Each optional asset is assigned only when non-null, so a missing asset leaves the
            // mapper's default in place.
            nativeAd.getCallToAction()?.apply { this@DorvaDorMediationNativeAdMapper.callToAction = this }
            nativeAd.getBody()?.apply { this@DorvaDorMediationNativeAdMapper.body = this }
            nativeAd.getHeadLine()?.apply { this@DorvaDorMediationNativeAdMapper.headline = this }
            // The override flags are taken as-is from the DorvaDor ad, so that ad decides whether
            // this mapper handles clicks and impressions itself.
            this.overrideClickHandling = nativeAd.overrideClickHandling
            this.overrideImpressionRecording = nativeAd.overrideImpressionHandling

            nativeAd.getMediaView()?.apply { this@DorvaDorMediationNativeAdMapper.mediaView = this }
            imageAssets.icon?.apply { this@DorvaDorMediationNativeAdMapper.icon = this }
            // At most one image is exposed: the downloaded main image, wrapped in a single-element
            // list.
            imageAssets.image?.apply { this@DorvaDorMediationNativeAdMapper.images = arrayListOf(this) }
        }

        override fun recordImpression() {
            super.recordImpression()
            nativeAd.recordImpression()
        }

        /**
         * Nothing happens beyond the super call when the ad has no landing URL; otherwise the URL
         * opens in a new task, which Android requires when starting an activity from a
         * non-Activity context, and the click is then recorded.
         */
        override fun handleClick(view: View) {
            super.handleClick(view)
            nativeAd.getLandingUrl()?.apply {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(this))
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
                nativeAd.recordClicks()
            }
        }

        /**
         * Every clickable asset view gets a listener routed to handleClick. An impression is
         * recorded as soon as views are tracked, and the DorvaDor ad receives the clickable map
         * with null in its second argument.
         */
        override fun trackViews(
            view: View,
            clickableAssetView: Map<String, View>,
            nonClickableAssetView: Map<String, View>
        ) {
            super.trackViews(view, clickableAssetView, nonClickableAssetView)
            clickableAssetView.forEach {
                it.value.setOnClickListener { view ->  handleClick(view) }
            }
            recordImpression()
            // We are handling all the clicks ourself
            nativeAd.trackViews(view, null, clickableAssetView)
        }
    }

    /**
     * Assigned on the main thread when onSuccess returns; it stays null before that and after a
     * failure.
     */
    private var nativeAdCallback : MediationNativeAdCallback? = null


    inner class NativeAdListener : MediationAdListener() {
        override fun onNativeAdLoaded(ad: MediationNativeAd) {
            super.onNativeAdLoaded(ad)
            log("native ad call success with eCPM ${ad.getECPM()}")
            // The downloads run in GlobalScope, so they are not cancelled with the adapter. A
            // failed download yields null, and the ad is still delivered without that asset.
            GlobalScope.launch {
                var logo: DorvaDorNativeAdImage? = null
                var image : DorvaDorNativeAdImage? = null
                ad.getLogo()?.apply {
                    logo = DorvaDorNativeAdImage.downloadImage(configuration.context, this)
                }
                ad.getImageURL()?.apply {
                    image = DorvaDorNativeAdImage.downloadImage(configuration.context, this)
                }
                // The mapper is built, and onSuccess called, on the main thread only after both
                // downloads finish.
                withContext(Dispatchers.Main) {
                    nativeAdCallback = callback.onSuccess(
                        DorvaDorMediationNativeAdMapper(
                        configuration.context, ad, MediationImageAssets(logo, image)))
                }
            }
        }

        override fun onFailure(adError: AdError) {
            log("native ad call failed with error ${adError.errorMessage}")
            // A null error message becomes an empty string, and the error domain is passed as
            // empty.
            callback.onFailure(
                com.google.android.gms.ads.AdError(
                    adError.errorCode, adError.errorMessage ?: "", ""))
        }
    }

    inner class NativeAdEventListener : AdEventsListener() {
        override fun onAdClicked() {
            nativeAdCallback?.reportAdClicked()
        }

        override fun onAdImpression() {
            nativeAdCallback?.reportAdImpression()
        }

        override fun onAdRevenuePaid(
            revenue: Double,
            adUnitId: String,
            network: String
        ) {
            // Revenue events are only logged and are not forwarded to Google.
            log("$revenue" ,"ad from $network with adunit $adUnitId and revenue")
        }
    }

    fun loadAd() {
        val adLoader = DorvaDorAdLoader
            .builder()
            .withAdsListener(NativeAdListener())
            .withAdsEventsListener(NativeAdEventListener())
            .build()
        adLoader.loadAd(
            AdRequestConfiguration
                .builder(configuration.context,serverParameter?.placementId ?: "")
                .yieldGroupBidPriceRange(serverParameter?.yieldGroupBidPriceRange)
                .build())
    }
}
