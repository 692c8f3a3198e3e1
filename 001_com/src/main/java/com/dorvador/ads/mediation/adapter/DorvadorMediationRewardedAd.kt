/*
 * Bridges a Dorvador rewarded ad into Google Mobile Ads mediation, in the same shape as the app
 * open adapter. loadAd builds a DorvaDorAdLoader whose RewardedAdListener handles the load result
 * and whose RewardedEventsListener relays playback and reward events. On success the Dorvador ad
 * and the callback returned by Google's onSuccess are kept in two fields. showAd and every relay
 * except revenue read these fields, so they stay silent until a load succeeds. Rewards are rebuilt
 * as RewardObject instances for Google.
 */
package com.dorvador.ads.mediation.adapter

import android.app.Activity
import android.content.Context

import androidx.annotation.Keep

import com.dorvador.ads.mediation.log
import com.dorvador.sdk.mediation.AdRequestConfiguration
import com.dorvador.sdk.mediation.DorvaDorAdLoader
import com.dorvador.sdk.mediation.MediationAdListener
import com.dorvador.sdk.mediation.Reward
import com.dorvador.sdk.mediation.RewardedAdEventsListener
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.rewarded.RewardItem

/**
 * Handles loading and showing Rewarded ads
 */
@Keep
class DorvadorMediationRewardedAd(
    private val configuration: MediationRewardedAdConfiguration,
    private val callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>,
    private val serverParameter: ServerParameter?
) : MediationRewardedAd {

    /**
     * Assigned from callback.onSuccess, so it stays null, and events are dropped, until a load
     * succeeds.
     */
    private var rewardedAdCallback: MediationRewardedAdCallback? = null
    /**
     * Set only in onRewardedAdLoaded; while it is null, showAd with an Activity does nothing.
     */
    private var rewardedAd: com.dorvador.sdk.mediation.MediationRewardedAd? = null

    /**
     * Call this before showAd. A null serverParameter or placementId sends an empty placement id,
     * and the price range is passed on even when null. The result arrives through
     * RewardedAdListener.
     */
    fun loadAd() {
        DorvaDorAdLoader
            .builder().withAdsListener(RewardedAdListener())
            .withRewardedAdEventsListener(RewardedEventsListener()).build()
            .loadAd(
                AdRequestConfiguration.builder(
                    configuration.context, serverParameter?.placementId ?: ""
                ).yieldGroupBidPriceRange(serverParameter?.yieldGroupBidPriceRange).build(),
            )
    }

    /**
     * A non-Activity context is reported as a show failure with code 506, and only if a load has
     * already succeeded.
     */
    override fun showAd(context: Context) {
        if (context is Activity) {
            log("rewarded ad shown")
            rewardedAd?.showAd(context)
        } else {
            log("rewarded failed activity context is required")
            rewardedAdCallback?.onAdFailedToShow(
                AdError(
                    506,
                    "Activity context is required",
                    ""
                )
            )
        }
    }

    /**
     * Get Dorvador mediation rewarded ad loading result for mediated networks
     */
    inner class RewardedAdListener : MediationAdListener() {

        override fun onRewardedAdLoaded(ad: com.dorvador.sdk.mediation.MediationRewardedAd) {
            super.onRewardedAdLoaded(ad)
            log("rewarded ad call success with eCPM ${ad.eCPM}")
            // The ad is kept before success is reported, so it is ready by the time Google may
            // call showAd.
            rewardedAd = ad
            rewardedAdCallback = callback.onSuccess(this@DorvadorMediationRewardedAd)
        }

        override fun onFailure(adError: com.dorvador.sdk.mediation.AdError) {
            log("rewarded ad call failed with error ${adError.errorMessage}")
            // A null message becomes an empty string for Google's AdError.
            callback.onFailure(AdError(adError.errorCode, adError.errorMessage ?: "", ""))
        }
    }

    inner class RewardedEventsListener : RewardedAdEventsListener() {
        override fun onAdClicked() {
            rewardedAdCallback?.reportAdClicked()
        }

        override fun onAdImpression() {
            rewardedAdCallback?.reportAdImpression()
        }

        /**
         * Only the amount is carried over; the reward type is always sent as an empty string.
         */
        override fun onUserEarnedReward(reward: Reward) {
            rewardedAdCallback?.onUserEarnedReward(
                RewardObject(
                    "", reward.amount
                )
            )
        }

        /**
         * Dorvador's video-closed event is what tells Google the ad was closed.
         */
        override fun onVideoClosed() {
            rewardedAdCallback?.onAdClosed()
        }

        override fun onVideoComplete() {
            rewardedAdCallback?.onVideoComplete()
        }

        override fun onVideoStart() {
            rewardedAdCallback?.onVideoStart()
        }

        /**
         * Revenue is only logged here and is not passed to Google.
         */
        override fun onAdRevenuePaid(revenue: Double, adUnitId: String, network: String) {
            log(revenue.toString(), "ad from $network with adunit $adUnitId and revenue")
        }
    }

    /**
     * Adapts a Dorvador reward to Google's RewardItem interface by returning the two constructor
     * values unchanged.
     */
    inner class RewardObject(private val type: String, private val amount: Int) : RewardItem {
        override fun getAmount(): Int = amount

        override fun getType(): String = type
    }
}
