/*
 * These Robolectric tests drive the adapter through the Google Mobile Ads mediation interfaces and
 * check what it reports back. Each load goes through a Load recorder whose onSuccess returns a
 * relaxed mockk event callback. The adapter's open, impression, click and close reports can then
 * be verified in order on that mock. DorvaDor is mocked with mockkObject only where a test needs a
 * different initialization outcome, and unmockkAll undoes this after each test. The static
 * isInitialized flag is cleared before each test, so tests either call initialize first or
 * exercise the initialization that a load triggers.
 */
package com.dorvador.ads.mediation.adapter

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import com.dorvador.sdk.mediation.DorvaDor
import com.dorvador.sdk.mediation.InitializationListener
import com.dorvador.sdk.mediation.MediationNativeAd
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAd
import com.google.android.gms.ads.mediation.MediationAppOpenAdCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAdConfiguration
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAd
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.mediation.NativeAdMapper
import io.mockk.every
import io.mockk.mockk
import io.mockk.mockkConstructor
import io.mockk.mockkObject
import io.mockk.unmockkAll
import io.mockk.verify
import io.mockk.verifyOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Drives the adapter as Google Mobile Ads does, against the DorvaDor stand-in. */
@RunWith(RobolectricTestRunner::class)
class DorvaDorMediationAdapterTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val adapter = DorvaDorMediationAdapter()

    /** Records what the adapter reports of one load. */
    private class Load<T, M>(private val adCallback: M) : MediationAdLoadCallback<T, M> {
        // Set only by onSuccess, so it stays null when the load fails.
        var ad: T? = null
        // Keeps every failure, so tests can demand exactly one with single().
        val errors = mutableListOf<AdError>()
        // Returns the test's mock so that the adapter reports all later events of this ad to it.
        override fun onSuccess(ad: T): M = adCallback.also { this.ad = ad }
        override fun onFailure(adError: AdError) {
            errors += adError
        }
    }

    @Before
    fun adapterNotInitialized() {
        // The flag is static and would otherwise carry over between tests in one JVM. setBoolean
        // with a null receiver works because the field is static.
        DorvaDorMediationAdapter::class.java.getDeclaredField("isInitialized")
            .apply { isAccessible = true }.setBoolean(null, false)
    }

    @After
    fun unmock() = unmockkAll()

    /**
     * With the default predicate this is one main-looper pass. With a real predicate it polls up
     * to 300 times with 10 ms sleeps, and returns silently on timeout.
     */
    private fun idle(done: () -> Boolean = { true }) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
    }

    /**
     * The mock is relaxed, so every callback method is accepted and can be verified afterwards.
     */
    private fun initialize() = mockk<InitializationCompleteCallback>(relaxed = true).also {
        adapter.initialize(activity, it, emptyList())
        idle()
    }

    /**
     * Makes initializeSdk complete at once with an empty adapter-status list, which the adapter
     * reports as a failure.
     */
    private fun emptyAdapterStatus() {
        mockkObject(DorvaDor)
        every { DorvaDor.initializeSdk(any(), any()) } answers {
            secondArg<InitializationListener>().onInitializationComplete(emptyList())
        }
    }

    /**
     * Example: parameters("dd_banner", "5-10") puts
     * {"placement_id":"dd_banner","yield_group_bid_price_range":"5-10"} under "parameter".
     */
    private fun parameters(placementId: String, range: String = "0-100") = Bundle().apply {
        putString("parameter", """{"placement_id":"$placementId","yield_group_bid_price_range":"$range"}""")
    }

    /**
     * Starts the load, then waits until it has either produced an ad or recorded an error.
     */
    private fun <T, M> load(adCallback: M, start: (Load<T, M>) -> Unit) = Load<T, M>(adCallback).also {
        start(it)
        idle { it.ad != null || it.errors.isNotEmpty() }
    }

    private fun loadBanner(extras: Bundle, callback: MediationBannerAdCallback = mockk(relaxed = true)) =
        load<MediationBannerAd, MediationBannerAdCallback>(callback) {
            adapter.loadBannerAd(MediationBannerAdConfiguration(activity, extras), it)
        }

    /** Shows a full-screen ad, clicks its creative and closes it, as a user would. */
    private fun showClickAndClose(show: () -> Unit) {
        show()
        val dialog = ShadowDialog.getLatestDialog()
        // The first child of the dialog's content frame is the creative, and the click should
        // reach the adapter as a click report.
        dialog.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).performClick()
        dialog.dismiss()
        // Runs the dismiss callbacks so onAdClosed is delivered before verification.
        idle()
    }

    @Test
    fun versionsAre262() {
        // The adapter version and the SDK version are both expected to be 2.6.2.
        for (version in listOf(adapter.getVersionInfo(), adapter.getSDKVersionInfo())) {
            assertEquals(listOf(2, 6, 2), listOf(version.majorVersion, version.minorVersion, version.microVersion))
        }
    }

    @Test
    fun initializeMarksTheSdkAsCustomAdapterDrivenThenSucceeds() {
        mockkObject(DorvaDor)
        val callback = initialize()
        // Expects the custom-adapter flag to be set before SDK initialization, and success to be
        // reported only after both.
        verifyOrder {
            DorvaDor.setFromCustomAdapter()
            DorvaDor.initializeSdk(activity, any())
            callback.onInitializationSucceeded()
        }
    }

    @Test
    fun initializeWithEmptyAdapterStatusFails() {
        emptyAdapterStatus()
        val callback = initialize()
        // The message is compared exactly, so any change to the adapter's text fails this test.
        verify { callback.onInitializationFailed("DorvaDor SDK initialization failed: empty adapter status") }
    }

    @Test
    fun priceRangeReachesTheAdRequestAndItsErrorReachesOnFailure() {
        initialize()
        // With range 5-10 no ad is returned. The test expects code 4 and a message naming both the
        // placement and the range.
        val error = loadBanner(parameters("dd_banner", range = "5-10")).errors.single()
        assertEquals(4 to "No ad of dd_banner in the price range 5-10", error.code to error.message)
    }

    @Test
    fun badParameterJsonFailsWithCode10AndLoadsNothing() {
        initialize()
        // Truncated JSON cannot be parsed, so the load must fail with code 10 and deliver no ad.
        val load = loadBanner(Bundle().apply { putString("parameter", "{placement_id") })
        assertEquals(10, load.errors.single().code)
        assertNull(load.ad)
    }

    @Test
    fun loadBeforeInitializeInitializesFirst() {
        // There is no initialize call here, so the load itself must start initialization and still
        // deliver an ad.
        assertNotNull(loadBanner(parameters("dd_banner")).ad)
    }

    @Test
    fun failedFallbackInitializationFailsWithCode11() {
        emptyAdapterStatus()
        // The initialization that the load triggers fails through emptyAdapterStatus, and the load
        // is then expected to report code 11.
        val load = loadBanner(parameters("dd_banner"))
        assertEquals(11, load.errors.single().code)
        assertNull(load.ad)
    }

    @Test
    fun bannerViewReportsImpressionAndClick() {
        initialize()
        val callback = mockk<MediationBannerAdCallback>(relaxed = true)
        val view = loadBanner(parameters("dd_banner"), callback).ad!!.getView()
        // The view is attached before the click, and the impression is expected to be reported
        // before the click.
        activity.setContentView(view)
        view.performClick()
        verifyOrder {
            callback.reportAdImpression()
            callback.reportAdClicked()
        }
    }

    @Test
    fun interstitialShowsAndReportsItsEvents() {
        initialize()
        val callback = mockk<MediationInterstitialAdCallback>(relaxed = true)
        val ad = load<MediationInterstitialAd, MediationInterstitialAdCallback>(callback) {
            adapter.loadInterstitialAd(MediationInterstitialAdConfiguration(activity, parameters("dd_interstitial")), it)
        }.ad!!
        showClickAndClose { ad.showAd(activity) }
        verifyOrder {
            callback.onAdOpened()
            callback.reportAdImpression()
            callback.reportAdClicked()
            callback.onAdClosed()
        }
    }

    @Test
    fun showWithoutAnActivityFailsWith506() {
        initialize()
        val callback = mockk<MediationInterstitialAdCallback>(relaxed = true)
        val load = load<MediationInterstitialAd, MediationInterstitialAdCallback>(callback) {
            adapter.loadInterstitialAd(MediationInterstitialAdConfiguration(activity, parameters("dd_interstitial")), it)
        }
        // An application context is not an Activity, so showing must fail with code 506. The load
        // itself recorded no error and no dialog opened.
        load.ad!!.showAd(RuntimeEnvironment.getApplication())
        verify { callback.onAdFailedToShow(match { it.code == 506 }) }
        assertEquals(emptyList<AdError>(), load.errors)
        assertNull(ShadowDialog.getLatestDialog())
    }

    /**
     * Shared by both rewarded formats, which use the same configuration and callback types; start
     * is the adapter's load method under test.
     */
    private fun verifyRewardedEvents(start: (MediationRewardedAdConfiguration, Load<MediationRewardedAd, MediationRewardedAdCallback>) -> Unit) {
        initialize()
        val callback = mockk<MediationRewardedAdCallback>(relaxed = true)
        val ad = load(callback) { start(MediationRewardedAdConfiguration(activity, parameters("dd_rewarded")), it) }.ad!!
        showClickAndClose { ad.showAd(activity) }
        verifyOrder {
            callback.onVideoStart()
            callback.reportAdImpression()
            callback.reportAdClicked()
            callback.onVideoComplete()
            // The reward, 25 with an empty type, must come after video completion and before
            // close.
            callback.onUserEarnedReward(match { it.getAmount() == 25 && it.getType() == "" })
            callback.onAdClosed()
        }
    }

    @Test
    fun rewardedShowsAndRewards() = verifyRewardedEvents(adapter::loadRewardedAd)

    @Test
    fun rewardedInterstitialShowsAndRewards() = verifyRewardedEvents(adapter::loadRewardedInterstitialAd)

    @Test
    fun appOpenShowsOnceThenFailsToShow() {
        initialize()
        val callback = mockk<MediationAppOpenAdCallback>(relaxed = true)
        val ad = load<MediationAppOpenAd, MediationAppOpenAdCallback>(callback) {
            adapter.loadAppOpenAd(MediationAppOpenAdConfiguration(activity, parameters("dd_app_open")), it)
        }.ad!!
        showClickAndClose { ad.showAd(activity) }
        // A second show of the same app-open ad, after the first session closed, must fail with
        // code 5.
        ad.showAd(activity)
        verifyOrder {
            callback.onAdOpened()
            callback.reportAdImpression()
            callback.reportAdClicked()
            callback.onAdClosed()
            callback.onAdFailedToShow(match { it.code == 5 })
        }
    }

    private fun loadNative(callback: MediationNativeAdCallback = mockk(relaxed = true)) =
        load<NativeAdMapper, MediationNativeAdCallback>(callback) {
            adapter.loadNativeAdMapper(MediationNativeAdConfiguration(activity, parameters("dd_native")), it)
        }.ad!!

    @Test
    fun nativeMapperHoldsTheAssetsAndHandlesClicks() {
        initialize()
        val callback = mockk<MediationNativeAdCallback>(relaxed = true)
        val mapper = loadNative(callback)
        // The adapter is expected to handle clicks and impression recording itself, so both
        // override flags are true.
        assertEquals(
            listOf("Build your dream garden", "Plant, water and harvest with friends.", "Install", true, true),
            with(mapper) { listOf(headline, body, callToAction, overrideClickHandling, overrideImpressionRecording) }
        )
        // Only the last path segment is compared, so the directory that holds the file does not
        // matter.
        assertEquals("dorvador-native-logo.png", mapper.icon!!.getUri().lastPathSegment)
        assertEquals("dorvador-native-image.png", mapper.images!!.single().getUri().lastPathSegment)
        assertNotNull(mapper.mediaView)

        val button = Button(activity)
        mapper.trackViews(FrameLayout(activity).apply { addView(button) }, mapOf("call_to_action" to button), emptyMap())
        verify { callback.reportAdImpression() }
        // The click is expected to be reported and to start an activity for the landing URI.
        button.performClick()
        verify { callback.reportAdClicked() }
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("https://dorvador.example/landing/garden", opened.dataString)
    }

    @Test
    fun nativeImageThatFailsToDownloadIsLeftOut() {
        initialize()
        // Every MediationNativeAd constructed after this returns a file URI that does not exist,
        // so that image fails to download.
        mockkConstructor(MediationNativeAd::class)
        every { anyConstructed<MediationNativeAd>().getImageURL() } returns "file:/nowhere/image.png"
        val mapper = loadNative()
        // The failed image is left out entirely, while the icon still loads.
        assertNull(mapper.images)
        assertNotNull(mapper.icon)
    }
}
