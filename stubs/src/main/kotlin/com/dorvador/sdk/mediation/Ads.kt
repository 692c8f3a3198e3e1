// Stand-in for the DorvaDor ads SDK, which no registry here serves (see README.md).
package com.dorvador.sdk.mediation

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.View

/** An ad shown once over an activity: the creative in a dialog that the user clicks and closes. */
abstract class FullScreenAd internal constructor(placement: Placement, events: AdEventsListener) :
    MediationAd(placement, events) {
    private var shown = false

    fun showAd(activity: Activity) {
        if (shown) {
            (events as? AppOpenAdEventsListener)?.onFailure(
                AdError(DorvaDorAdLoader.ERROR_ALREADY_SHOWN, "The ad was already shown")
            )
            return
        }
        shown = true
        Dialog(activity).apply {
            setContentView(placement.creative(activity).apply { setOnClickListener { reportClick() } })
            setOnDismissListener { onClosed() }
            show()
        }
        onOpened()
        reportImpression()
    }

    internal open fun onOpened() {
        (events as? InterstitialAdEventsListener)?.onAdOpened()
    }

    internal open fun onClosed() {
        (events as? InterstitialAdEventsListener)?.onAdClosed()
    }
}

class MediationInterstitialAd internal constructor(placement: Placement, events: AdEventsListener) :
    FullScreenAd(placement, events)

class MediationAppOpenAd internal constructor(placement: Placement, events: AdEventsListener) :
    FullScreenAd(placement, events)

/** Played as a video: its start, its end, the placement's reward, then the video closes. */
class MediationRewardedAd internal constructor(placement: Placement, events: AdEventsListener) :
    FullScreenAd(placement, events) {
    override fun onOpened() {
        (events as? RewardedAdEventsListener)?.onVideoStart()
    }

    override fun onClosed() {
        (events as? RewardedAdEventsListener)?.apply {
            onVideoComplete()
            onUserEarnedReward(Reward(placement.reward))
            onVideoClosed()
        }
    }
}

/**
 * The assets of a native ad for the host to lay out. Click and impression handling are left to
 * the caller, which records them here.
 */
class MediationNativeAd internal constructor(context: Context, placement: Placement, events: AdEventsListener) :
    MediationAd(placement, events) {
    val overrideClickHandling = true
    val overrideImpressionHandling = true
    private val mediaView = placement.creative(context)

    var trackedViews = emptyList<View>()
        private set

    fun getHeadLine() = placement.text("headline")
    fun getBody() = placement.text("body")
    fun getCallToAction() = placement.text("call_to_action")
    fun getLandingUrl() = placement.text("landing_url")
    fun getLogo() = placement.assetUrl("logo")
    fun getImageURL() = placement.assetUrl("image")
    fun getMediaView(): View = mediaView

    fun recordImpression() = reportImpression()

    fun recordClicks() = reportClick()

    fun trackViews(adView: View, nonClickableViews: Map<String, View>?, clickableViews: Map<String, View>?) {
        trackedViews = listOf(adView) + nonClickableViews.orEmpty().values + clickableViews.orEmpty().values
    }
}
