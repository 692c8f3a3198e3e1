/*
 * Adapts a DorvaDor rewarded ad to the AppLovin MAX rewarded adapter listener. loadAd checks the
 * placement and starts a load through a loader built with two inner listeners. RewardedAdListener
 * stores the ad in rewardedAd and tells MAX it is loaded, or reports a failure. showAd displays
 * the stored ad. RewardedAdEventListener forwards impressions, clicks and the earned reward to
 * MAX, logs video progress and revenue, and clears rewardedAd when the video closes.
 */
package com.dorvador.ads.mediation.applovin

import android.app.Activity

import androidx.annotation.Keep

import com.dorvador.ads.mediation.log
import com.dorvador.sdk.mediation.AdError
import com.dorvador.sdk.mediation.AdRequestConfiguration
import com.dorvador.sdk.mediation.DorvaDorAdLoader
import com.dorvador.sdk.mediation.MediationAdListener
import com.dorvador.sdk.mediation.MediationRewardedAd
import com.dorvador.sdk.mediation.PrecisionType
import com.dorvador.sdk.mediation.Reward
import com.dorvador.sdk.mediation.RewardedAdEventsListener
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters

@Keep
class DorvaDorMediationRewardedAd(private val parameters: MaxAdapterResponseParameters,
                                private val activity: Activity,
                                private val listener: MaxRewardedAdapterListener,
                                private val serverParameter: ServerParameter?) {

    /**
     * Non-null from onRewardedAdLoaded until onVideoClosed; showAd reads it to decide whether an
     * ad is ready.
     */
    private var rewardedAd:MediationRewardedAd? = null

    inner class RewardedAdListener: MediationAdListener(){
        override fun onRewardedAdLoaded(ad: MediationRewardedAd) {
            super.onRewardedAdLoaded(ad)
            log("Applovin Rewarded loaded with eCPM = ${ad.getECPM()}")
            // The ad is stored before MAX is notified, so a showAd made in response can find it.
            rewardedAd = ad
            listener.onRewardedAdLoaded()
        }

        override fun onFailure(adError: AdError) {
            log("Applovin Rewarded failed: ${adError.getErrorMessage()}")
            // Every DorvaDor failure reaches MAX as UNSPECIFIED; only the log keeps the message.
            listener.onRewardedAdLoadFailed(MaxAdapterError.UNSPECIFIED)
        }
    }

    /**
     * Passed to the loader through withRewardedAdEventsListener; it reports to the same MAX
     * listener as the load callbacks.
     */
    inner class RewardedAdEventListener: RewardedAdEventsListener(){

        override fun onAdImpression() {
            listener.onRewardedAdDisplayed()
        }

        override fun onAdClicked() {
            listener.onRewardedAdClicked()
        }

        /**
         * Video start and completion are only logged; MAX gets no event for them.
         */
        override fun onVideoStart() {
            log("Rewarded video started")
        }

        override fun onVideoComplete() {
            log("Rewarded video completed")
        }

        override fun onUserEarnedReward(reward: Reward) {
            // Only the amount from the DorvaDor reward is carried into the MAX reward.
            listener.onUserRewarded(DorvaDorMaxReward(reward.getAmount()))

        }

        /**
         * The three-argument revenue callback is logged and not forwarded.
         */
        override fun onAdRevenuePaid(revenue: Double, adUnitId: String, network: String) {
            log(revenue.toString(),"ad from $network with adunit $adUnitId and revenue")
        }

        /**
         * This form logs, then hands revenue, currency and precision to the base class.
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

        /**
         * Closing the video, not onAdClosed, is what reports hidden to MAX and clears rewardedAd;
         * after that, showAd returns AD_NOT_READY until the next load.
         */
        override fun onVideoClosed() {
            listener.onRewardedAdHidden()
            rewardedAd = null
        }
    }

    fun loadAd(){
        log("DorvaDor Applovin Rewarded loadAd() called")

        // A null or empty placementId, also reached when serverParameter is null, fails with
        // INVALID_CONFIGURATION and returns before a loader is built.
        val adLoader = if (serverParameter?.placementId.isNullOrEmpty()){
            //Oops we have received invalid params from the max backend
            listener.onRewardedAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }else {
            // A new loader and new listeners are created on every load call.
            DorvaDorAdLoader.builder()
                .withAdsListener(RewardedAdListener())
                .withRewardedAdEventsListener(RewardedAdEventListener())
                .build()
        }

        // After the guard, placementId is non-empty, so the "" fallback is not reached. The price
        // range may be null.
        adLoader.loadAd(
            AdRequestConfiguration.builder(activity, serverParameter?.placementId?:"")
                .yieldGroupBidPriceRange(serverParameter?.yieldGroupBidPriceRange).build()
        )

    }

    /**
     * The log comes before the readiness check, so every call is logged, even those that end in
     * AD_NOT_READY.
     */
    fun showAd(){
        log("DorvaDor Applovin Rewarded showAd() called")
        if (rewardedAd == null){
            listener.onRewardedAdDisplayFailed(MaxAdapterError.AD_NOT_READY)
            return
        }

        // The ?. is needed because rewardedAd is a mutable property; the check above already
        // ensures it is non-null.
        rewardedAd?.showAd(activity)

    }
}
