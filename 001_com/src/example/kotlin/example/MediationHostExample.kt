/*
 * Runs as a Robolectric test that loads the adapter class by name, initializes it and loads one ad
 * format chosen by system property. Loads go through a dynamic-proxy load callback. Its onSuccess
 * records the ad and returns another printing proxy, which becomes the ad's event callback, so
 * every event the adapter reports is printed. After polling the main looper until the load
 * succeeds or fails, the test exercises the ad by its runtime type. Banners are attached and
 * clicked, native mappers are tracked and their call to action clicked, and full-screen ads are
 * shown, clicked, dismissed and shown again.
 */
package example

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAdCallback
import com.google.android.gms.ads.mediation.MediationAppOpenAdConfiguration
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.ads.mediation.MediationNativeAdConfiguration
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration
import com.google.android.gms.ads.mediation.NativeAdMapper
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.rewarded.RewardItem
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.lang.reflect.Proxy

/**
 * Plays the part of Google Mobile Ads, the host of the adapter: creates it by class name,
 * initializes it, loads the format given as -Dformat with -Dparameter as the "parameter" server
 * parameter, then shows, clicks and closes the ad as a user would, printing every call it gets.
 */
@RunWith(RobolectricTestRunner::class)
class MediationHostExample {
    private val format = System.getProperty("format", "banner")
    /**
     * Only rewarded_interstitial needs a mapped placement id, and it reuses the rewarded
     * placement.
     */
    private val placements = mapOf("rewarded_interstitial" to "dd_rewarded")
    /**
     * This default JSON is used when -Dparameter is absent. Example: format "native" has no entry
     * in placements, so its placement id becomes "dd_native", while "rewarded_interstitial" maps
     * to "dd_rewarded"; the range is always "0-100".
     */
    private val parameter = System.getProperty("parameter")
        ?: """{"placement_id":"${placements[format] ?: "dd_$format"}","yield_group_bid_price_range":"0-100"}"""

    /**
     * Gives readable text for argument types whose contents toString would not show; anything
     * else, null included, falls back to toString.
     */
    private fun describe(arg: Any?): String = when (arg) {
        is RewardItem -> "RewardItem(type='${arg.getType()}', amount=${arg.getAmount()})"
        is NativeAd.Image -> "Image(${arg.getUri()})"
        else -> arg.toString()
    }

    /** A host callback that prints each call made to it. */
    private fun <T> printing(type: Class<T>, answer: (String, List<Any?>) -> Any? = { _, _ -> null }): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            val arguments = args?.toList().orEmpty()
            println("${type.simpleName}.${method.name}(${arguments.joinToString { describe(it) }})")
            // Whatever answer returns becomes the proxied method's return value, so with the
            // default answer every call returns null.
            answer(method.name, arguments)
        })

    /**
     * Polls instead of idling once, because the load may finish off the main thread. Each round
     * runs pending main-looper tasks, checks done, then sleeps 10 ms. After 300 rounds it returns
     * without failing, and the caller sees that nothing arrived.
     */
    private fun waitFor(done: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
    }

    /**
     * The load callback is built untyped and then cast to each format's generic type; generics are
     * erased at runtime, so these casts do not fail.
     */
    @Suppress("UNCHECKED_CAST")
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The adapter is created by name and used only through the Google Mobile Ads Adapter
        // interface; a missing class throws and ends the run.
        val adapter = Class.forName("com.dorvador.ads.mediation.adapter.DorvaDorMediationAdapter")
            .getDeclaredConstructor().newInstance() as Adapter
        println("adapter version ${adapter.getVersionInfo()}, SDK version ${adapter.getSDKVersionInfo()}")
        adapter.initialize(activity, printing(InitializationCompleteCallback::class.java), emptyList())
        // Runs the main-looper tasks so that initialization callbacks posted there are printed
        // before the load starts.
        shadowOf(Looper.getMainLooper()).idle()

        println("loading $format with parameter $parameter")
        val extras = Bundle().apply { putString("parameter", parameter) }
        // Both variables are written inside the proxy's answer and read by the waitFor predicate,
        // so they are captured mutable locals.
        var ad: Any? = null
        var failed = false
        // Picks the event-callback interface that onSuccess hands back. Any other name falls to
        // the rewarded callback, which covers rewarded and rewarded_interstitial; unknown formats
        // are rejected by the load switch below.
        val adCallback = when (format) {
            "banner" -> MediationBannerAdCallback::class.java
            "interstitial" -> MediationInterstitialAdCallback::class.java
            "app_open" -> MediationAppOpenAdCallback::class.java
            "native" -> MediationNativeAdCallback::class.java
            else -> MediationRewardedAdCallback::class.java
        }
        // Every call is printed first. Then onFailure sets failed, and onSuccess stores its first
        // argument as the ad. The returned proxy is the callback through which the adapter reports
        // impressions, clicks and the rest.
        val load = printing(MediationAdLoadCallback::class.java) { name, args ->
            failed = name == "onFailure"
            ad = args[0].takeIf { name == "onSuccess" }
            printing(adCallback)
        } as MediationAdLoadCallback<Any, Any>
        // Every format gets the same extras; rewarded_interstitial reuses the rewarded
        // configuration and callback types.
        when (format) {
            "banner" -> adapter.loadBannerAd(MediationBannerAdConfiguration(activity, extras), load as MediationAdLoadCallback<MediationBannerAd, MediationBannerAdCallback>)
            "interstitial" -> adapter.loadInterstitialAd(MediationInterstitialAdConfiguration(activity, extras), load as MediationAdLoadCallback<com.google.android.gms.ads.mediation.MediationInterstitialAd, MediationInterstitialAdCallback>)
            "rewarded" -> adapter.loadRewardedAd(MediationRewardedAdConfiguration(activity, extras), load as MediationAdLoadCallback<com.google.android.gms.ads.mediation.MediationRewardedAd, MediationRewardedAdCallback>)
            "rewarded_interstitial" -> adapter.loadRewardedInterstitialAd(MediationRewardedAdConfiguration(activity, extras), load as MediationAdLoadCallback<com.google.android.gms.ads.mediation.MediationRewardedAd, MediationRewardedAdCallback>)
            "app_open" -> adapter.loadAppOpenAd(MediationAppOpenAdConfiguration(activity, extras), load as MediationAdLoadCallback<com.google.android.gms.ads.mediation.MediationAppOpenAd, MediationAppOpenAdCallback>)
            "native" -> adapter.loadNativeAdMapper(MediationNativeAdConfiguration(activity, extras), load as MediationAdLoadCallback<NativeAdMapper, MediationNativeAdCallback>)
            else -> error("format is one of banner, interstitial, rewarded, rewarded_interstitial, app_open, native")
        }
        waitFor { ad != null || failed }

        // Dispatches on the runtime type of the loaded ad, since that decides how it can be shown;
        // a failed or timed-out load leaves null and ends the run.
        when (val loaded = ad) {
            null -> return
            is MediationBannerAd -> {
                println("attaching the banner view ${loaded.getView()}")
                // The banner view is attached before it is clicked.
                activity.setContentView(loaded.getView())
                println("clicking the banner")
                loaded.getView().performClick()
            }
            is NativeAdMapper -> {
                println("headline=${loaded.headline} body=${loaded.body} callToAction=${loaded.callToAction}")
                println("icon=${describe(loaded.icon)} images=${loaded.images?.map(::describe)} mediaView=${loaded.mediaView}")
                println("overrideClickHandling=${loaded.overrideClickHandling} overrideImpressionRecording=${loaded.overrideImpressionRecording}")
                val callToAction = Button(activity).apply { text = loaded.callToAction }
                val adView = FrameLayout(activity).apply { addView(callToAction) }
                activity.setContentView(adView)
                println("tracking the views, then clicking the call to action")
                // Only the button is passed as a clickable asset, under "call_to_action", with no
                // non-clickable views.
                loaded.trackViews(adView, mapOf("call_to_action" to callToAction), emptyMap())
                callToAction.performClick()
                // Prints the URI of the next activity started through the application, or null if
                // the click started none.
                println("opened ${shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.data}")
            }
            else -> {
                // Interstitial, rewarded and app-open ads are different interfaces that each
                // declare showAd(Context), so the method is looked up on the ad's class and called
                // reflectively.
                val show = loaded.javaClass.getMethod("showAd", Context::class.java)
                println("showing the ad on the activity")
                show.invoke(loaded, activity)
                val dialog = ShadowDialog.getLatestDialog()
                println("clicking the ad, then closing it")
                // The first child of the dialog's content frame is the creative, and clicking it
                // simulates the user's tap.
                dialog.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).performClick()
                dialog.dismiss()
                // Delivers the dismiss callbacks so the close event prints before the second show.
                shadowOf(Looper.getMainLooper()).idle()
                println("showing it once more")
                show.invoke(loaded, activity)
            }
        }
        // Drains callbacks still queued on the main looper so they print before the test ends.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
