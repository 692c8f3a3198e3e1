/*
 * Adapts a Dorvador rewarded ad to the Google Mobile Ads mediation rewarded interface. loadAd
 * builds a Dorvador loader with two listeners and requests an ad for the server parameter's
 * placement and bid price range. A successful load stores the Dorvador ad and the show callback
 * returned by the Google load callback. Playback events from the events listener are then
 * forwarded to that show callback. showAd is only effective after a successful load; before that,
 * both stored references are null and the calls are skipped.
 */
package unnamed

import android.app.Activity
import android.content.Context

import androidx.annotation.Keep

import com.dorvador.ads.mediation.adapter.ServerParameter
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

@Keep
class DorvadorMediationRewardedInterstitialAd(
    private val configuration: MediationRewardedAdConfiguration,
    private val callback: MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>,
    private val serverParameter: ServerParameter?
) :
    MediationRewardedAd {
    /**
     * Assigned only in onRewardedAdLoaded, so it stays null until a load succeeds.
     */
    private var rewardedAd: com.dorvador.sdk.mediation.MediationRewardedAd? = null
    /**
     * Show callback returned by onSuccess; while it is null, every forwarded event and show
     * failure is dropped.
     */
    private var rewardedAdCallback: MediationRewardedAdCallback? = null

    fun loadAd() {
        val loader =
            DorvaDorAdLoader.builder().withAdsListener(RewardedAdListener())
                .withRewardedAdEventsListener(RewardedEventsListener()).build()
        val builder =
            AdRequestConfiguration.builder(configuration.context, serverParameter?.placementId ?: "")
        // With a null serverParameter, a null bid price range is passed to
        // yieldGroupBidPriceRange.
        loader.loadAd(builder.yieldGroupBidPriceRange(serverParameter?.yieldGroupBidPriceRange).build())
    }

    override fun showAd(context: Context) {
        // Showing needs an Activity; any other Context is reported through the show callback with
        // code 506.
        if (context is Activity) {
            log("rewarded ad shown")
            // Before a successful load this does nothing, and no failure is reported.
            rewardedAd?.showAd(context)
        } else {
            log("rewarded failed activity context is required")
            rewardedAdCallback?.onAdFailedToShow(AdError(506, "Activity context is required", ""))
        }
    }

    inner class RewardedAdListener : MediationAdListener() {

        override fun onRewardedAdLoaded(ad: com.dorvador.sdk.mediation.MediationRewardedAd) {
            super.onRewardedAdLoaded(ad)
            log("rewarded ad call success with eCPM ${ad.ecpm}")
            rewardedAd = ad
            // The ad is stored before onSuccess so that it is already set if showAd is called from
            // within onSuccess.
            rewardedAdCallback = callback.onSuccess(this@DorvadorMediationRewardedInterstitialAd)
        }

        override fun onFailure(adError: com.dorvador.sdk.mediation.AdError) {
            log("rewarded ad call failed with error ${adError.errorMessage}")
            // The Dorvador error code is passed through unchanged, and a null message becomes an
            // empty string.
            callback.onFailure(AdError(adError.errorCode, adError.errorMessage ?: "", ""))
        }
    }

    /**
     * Wraps a Dorvador reward amount so that it can be reported as a Google RewardItem.
     */
    inner class RewardObject(private val intAmount: Int) : RewardItem {
        override fun getType(): String {
            return ""
        }

        override fun getAmount(): Int {
            return intAmount
        }
    }


    inner class RewardedEventsListener : RewardedAdEventsListener() {


        override fun onUserEarnedReward(reward: Reward) {
            // Only the amount carries over from the Dorvador reward; the reward type is always
            // empty.
            rewardedAdCallback?.onUserEarnedReward(RewardObject(reward.amount))
        }

        override fun onVideoComplete() {
            rewardedAdCallback?.onVideoComplete()
        }

        override fun onVideoStart() {
            rewardedAdCallback?.onVideoStart()
        }

        override fun onVideoClosed() {
            // The Dorvador video-closed event is reported as the ad closing.
            rewardedAdCallback?.onAdClosed()
        }

        override fun onAdImpression() {
            rewardedAdCallback?.reportAdImpression()
        }

        override fun onAdClicked() {
            rewardedAdCallback?.reportAdClicked()
        }

        /**
         * Revenue is only logged and is not passed to the Google callback.
         */
        override fun onAdRevenuePaid(revenue: Double, adUnitId: String, network: String) {
            log("$revenue", "ad from $network with adunit $adUnitId and revenue")
        }

    }


}
