/*
 * These Robolectric tests drive the MAX adapter with the real AppLovinSdk and relaxed mockk
 * listeners, checking which listener calls it makes and in what order. Response parameters are
 * relaxed mocks whose custom parameters hold only a placement id, so these tests never pass a
 * price range. The static isInitialized flag is cleared before each test and mocks are undone
 * after. The interstitial and rewarded listeners are fields, so a load and its shows report to the
 * same mock.
 */
package com.dorvador.ads.mediation.applovin

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapter.InitializationStatus
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.sdk.AppLovinSdk
import com.dorvador.sdk.mediation.DorvaDor
import com.dorvador.sdk.mediation.InitializationListener
import io.mockk.every
import io.mockk.mockk
import io.mockk.mockkObject
import io.mockk.slot
import io.mockk.unmockkAll
import io.mockk.verify
import io.mockk.verifyOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Drives the adapter as AppLovin MAX does, with the real AppLovin SDK, against the DorvaDor stand-in. */
@RunWith(RobolectricTestRunner::class)
class DorvaDorMediationAdapterTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val adapter = DorvaDorMediationAdapter(AppLovinSdk.getInstance(activity))
    private val interstitialListener = mockk<MaxInterstitialAdapterListener>(relaxed = true)
    private val rewardedListener = mockk<MaxRewardedAdapterListener>(relaxed = true)

    @Before
    fun adapterNotInitialized() {
        // The flag is cleared reflectively so that no test inherits an earlier test's
        // initialization.
        DorvaDorMediationAdapter::class.java.getDeclaredField("isInitialized")
            .apply { isAccessible = true }.setBoolean(null, false)
    }

    @After
    fun unmock() = unmockkAll()

    /**
     * One main-looper pass, with no polling, so load results are expected by the time it returns.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The activity may be null, to test initialization without one; the relaxed listener records
     * every onCompletion call.
     */
    private fun initialize(activity: Activity? = this.activity) = mockk<MaxAdapter.OnCompletionListener>(relaxed = true).also {
        adapter.initialize(mockk(relaxed = true), activity, it)
        idle()
    }

    private fun emptyAdapterStatus() {
        mockkObject(DorvaDor)
        // Completes initialization at once with an empty adapter-status list, which the adapter
        // reports as a failure.
        every { DorvaDor.initializeSdk(any(), any()) } answers {
            secondArg<InitializationListener>().onInitializationComplete(emptyList())
        }
    }

    private fun parameters(placementId: String) = mockk<MaxAdapterResponseParameters>(relaxed = true) {
        // Only customParameters is stubbed, holding just placement_id; other getters return
        // relaxed defaults.
        every { customParameters } returns Bundle().apply { putString("placement_id", placementId) }
    }

    /** Shows a full-screen ad, clicks its creative and closes it, as a user would. */
    private fun showClickAndClose(show: () -> Unit) {
        show()
        val dialog = ShadowDialog.getLatestDialog()
        // The first child of the dialog's content frame is the creative, and clicking it is the
        // user's tap.
        dialog.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).performClick()
        dialog.dismiss()
        idle()
    }

    private fun loadInterstitial(placementId: String = "dd_interstitial") {
        adapter.loadInterstitialAd(parameters(placementId), activity, interstitialListener)
        idle()
    }

    private fun showInterstitial() = adapter.showInterstitialAd(parameters("dd_interstitial"), activity, interstitialListener)

    @Test
    fun initializeReportsInitializingThenSuccess() {
        assertEquals("2.7.0" to "2.7.0", adapter.adapterVersion to adapter.sdkVersion)
        val listener = initialize()
        verifyOrder {
            // INITIALIZING comes first, then success once the SDK's listener has reported.
            listener.onCompletion(InitializationStatus.INITIALIZING, any())
            listener.onCompletion(InitializationStatus.INITIALIZED_SUCCESS, any())
        }
    }

    @Test
    fun initializeWithEmptyAdapterStatusFails() {
        emptyAdapterStatus()
        val listener = initialize()
        verify { listener.onCompletion(InitializationStatus.INITIALIZED_FAILURE, any()) }
    }

    @Test
    fun initializeWithoutActivityOnlyReportsInitializing() {
        val listener = initialize(activity = null)
        // Without an activity, INITIALIZING is reported exactly once and no final status follows.
        verify(exactly = 1) { listener.onCompletion(any(), any()) }
        verify { listener.onCompletion(InitializationStatus.INITIALIZING, any()) }
    }

    @Test
    fun serverParametersComeFromJsonOrTopLevelKeys() {
        val json = Bundle().apply {
            // When "parameter" holds JSON its fields win, and the top-level placement_id "ignored"
            // is not read.
            putString("parameter", """{"placement_id":"a","yield_group_bid_price_range":"1-2"}""")
            putString("placement_id", "ignored")
        }
        assertEquals(ServerParameter("a", "1-2"), extractServerParameter(json))
        val topLevel = Bundle().apply {
            putString("placement_id", "b")
            putString("yield_group_bid_price_range", "3-4")
        }
        assertEquals(ServerParameter("b", "3-4"), extractServerParameter(topLevel))
        // Malformed JSON yields null.
        assertNull(extractServerParameter(Bundle().apply { putString("parameter", "{placement") }))
    }

    @Test
    fun interstitialLoadsShowsOnceAndReportsItsEvents() {
        initialize()
        loadInterstitial()
        showClickAndClose(::showInterstitial)
        // A second show after close must report AD_NOT_READY, so a loaded ad serves one display.
        showInterstitial()
        verifyOrder {
            interstitialListener.onInterstitialAdLoaded()
            interstitialListener.onInterstitialAdDisplayed()
            interstitialListener.onInterstitialAdClicked()
            interstitialListener.onInterstitialAdHidden()
            interstitialListener.onInterstitialAdDisplayFailed(MaxAdapterError.AD_NOT_READY)
        }
    }

    @Test
    fun interstitialLoadFailures() {
        initialize()
        // An empty placement id is a configuration error, and the unknown "nowhere" is an
        // unspecified failure; neither loads.
        loadInterstitial(placementId = "")
        loadInterstitial(placementId = "nowhere")
        verifyOrder {
            interstitialListener.onInterstitialAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            interstitialListener.onInterstitialAdLoadFailed(MaxAdapterError.UNSPECIFIED)
        }
        verify(exactly = 0) { interstitialListener.onInterstitialAdLoaded() }
    }

    @Test
    fun loadBeforeInitializeInitializesFirst() {
        // There is no initialize call, so the load must initialize first and then succeed.
        loadInterstitial()
        verify { interstitialListener.onInterstitialAdLoaded() }
    }

    @Test
    fun failedFallbackInitializationFailsTheLoad() {
        emptyAdapterStatus()
        loadInterstitial()
        verify { interstitialListener.onInterstitialAdLoadFailed(MaxAdapterError.UNSPECIFIED) }
    }

    @Test
    fun showBeforeLoadIsNotReady() {
        // Nothing was loaded, so both shows report AD_NOT_READY.
        showInterstitial()
        adapter.showRewardedAd(parameters("dd_rewarded"), activity, rewardedListener)
        verify { interstitialListener.onInterstitialAdDisplayFailed(MaxAdapterError.AD_NOT_READY) }
        verify { rewardedListener.onRewardedAdDisplayFailed(MaxAdapterError.AD_NOT_READY) }
    }

    @Test
    fun rewardedLoadsShowsAndRewards() {
        initialize()
        adapter.loadRewardedAd(parameters("dd_rewarded"), activity, rewardedListener)
        idle()
        showClickAndClose { adapter.showRewardedAd(parameters("dd_rewarded"), activity, rewardedListener) }
        verifyOrder {
            rewardedListener.onRewardedAdLoaded()
            rewardedListener.onRewardedAdDisplayed()
            rewardedListener.onRewardedAdClicked()
            // The reward must be the adapter's own DorvaDorMaxReward, with amount 25 and an empty
            // label, delivered after the click and before hidden.
            rewardedListener.onUserRewarded(match { it is DorvaDorMaxReward && it.amount == 25 && it.label == "" })
            rewardedListener.onRewardedAdHidden()
        }
    }

    @Test
    fun bannerLoadsItsViewAndReportsDisplayAndClick() {
        initialize()
        val listener = mockk<MaxAdViewAdapterListener>(relaxed = true)
        val view = slot<View>()
        // The slot keeps the view the adapter hands over, so it can be attached and clicked.
        every { listener.onAdViewAdLoaded(capture(view)) } returns Unit
        adapter.loadAdViewAd(parameters("dd_banner"), MaxAdFormat.BANNER, activity, listener)
        idle()
        activity.setContentView(view.captured)
        view.captured.performClick()
        verifyOrder {
            listener.onAdViewAdDisplayed()
            listener.onAdViewAdClicked()
        }
    }

    @Test
    fun nativeIsNotImplemented() {
        val listener = mockk<MaxNativeAdAdapterListener>(relaxed = true)
        adapter.loadNativeAd(parameters("dd_native"), activity, listener)
        // The native load must fail with code -5300, without initialization or a looper pass.
        verify { listener.onNativeAdLoadFailed(match { it.code == -5300 }) }
    }

    @Test
    fun onDestroyDropsTheLoadedAds() {
        initialize()
        loadInterstitial()
        // onDestroy discards the loaded interstitial, so the next show is not ready and opens no
        // dialog.
        adapter.onDestroy()
        showInterstitial()
        verify { interstitialListener.onInterstitialAdDisplayFailed(MaxAdapterError.AD_NOT_READY) }
        assertNull(ShadowDialog.getLatestDialog())
    }
}
