/*
 * Runs as a Robolectric test that drives the adapter through the MAX adapter interfaces, with
 * every host object a printing dynamic proxy. The response-parameters proxy answers only
 * getCustomParameters, returning a bundle built from system properties. A load sets either banner,
 * through the onAdViewAdLoaded listener call, or show, a lambda reusing the same parameters and
 * listener. After one looper pass the banner is attached and clicked, or the full-screen ad is
 * shown, clicked, closed and shown again; onDestroy comes last.
 */
package example

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxReward
import com.applovin.mediation.adapter.MaxAdViewAdapter
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.MaxInterstitialAdapter
import com.applovin.mediation.adapter.MaxNativeAdAdapter
import com.applovin.mediation.adapter.MaxRewardedAdapter
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener
import com.applovin.mediation.adapter.listeners.MaxNativeAdAdapterListener
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.sdk.AppLovinSdk
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.lang.reflect.Proxy

/**
 * Plays the part of AppLovin MAX, the host of the adapter: creates it by class name with the real
 * AppLovin SDK, initializes it with an activity and loads the format given as -Dformat. Its custom
 * parameters are -Dparameter (JSON under "parameter") or else -Dplacement_id and
 * -Dyield_group_bid_price_range. It then shows, clicks and closes the ad as a user would, shows it
 * once more, and prints every listener call.
 */
@RunWith(RobolectricTestRunner::class)
class MaxHostExample {
    private val format = System.getProperty("format", "interstitial")

    private fun describe(arg: Any?): String = when (arg) {
        is MaxAdapterError -> "MaxAdapterError(code=${arg.code}, message=${arg.message})"
        is MaxReward -> "MaxReward(amount=${arg.amount}, label='${arg.label}')"
        else -> arg.toString()
    }

    /** A host object that prints each call made to it. */
    private fun <T> printing(type: Class<T>, answer: (String, List<Any?>) -> Any? = { _, _ -> null }): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            val arguments = args?.toList().orEmpty()
            println("${type.simpleName}.${method.name}(${arguments.joinToString { describe(it) }})")
            // The answer's result is returned by the proxied method; the default null suits
            // listener methods, which return nothing.
            answer(method.name, arguments)
        })

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Built through its AppLovinSdk constructor with the SDK instance for the activity.
        val adapter = Class.forName("com.dorvador.ads.mediation.applovin.DorvaDorMediationAdapter")
            .getConstructor(AppLovinSdk::class.java)
            .newInstance(AppLovinSdk.getInstance(activity)) as MaxAdapter
        println("adapter version ${adapter.adapterVersion}, SDK version ${adapter.sdkVersion}")
        // Every getter on the initialization-parameters proxy returns null.
        adapter.initialize(printing(MaxAdapterInitializationParameters::class.java), activity, printing(MaxAdapter.OnCompletionListener::class.java))
        shadowOf(Looper.getMainLooper()).idle()

        val custom = Bundle()
        // let returns Unit, never null, so the elvis branch runs only when -Dparameter is absent.
        // Example: -Dformat=banner with no other properties gives placement_id "dd_banner" and no
        // range.
        System.getProperty("parameter")?.let { custom.putString("parameter", it) }
            ?: custom.putString("placement_id", System.getProperty("placement_id", "dd_$format"))
        System.getProperty("yield_group_bid_price_range")?.let { custom.putString("yield_group_bid_price_range", it) }
        println("loading $format with custom parameters $custom")
        val parameters = printing(MaxAdapterResponseParameters::class.java) { name, _ -> custom.takeIf { name == "getCustomParameters" } }

        var banner: View? = null
        // Stays null for banner and native, which skip the show steps.
        var show: (() -> Unit)? = null
        when (format) {
            "interstitial" -> printing(MaxInterstitialAdapterListener::class.java).let { listener ->
                (adapter as MaxInterstitialAdapter).loadInterstitialAd(parameters, activity, listener)
                // The lambda keeps the same parameters and listener, so display events reach the
                // listener that saw the load.
                show = { adapter.showInterstitialAd(parameters, activity, listener) }
            }
            "rewarded" -> printing(MaxRewardedAdapterListener::class.java).let { listener ->
                (adapter as MaxRewardedAdapter).loadRewardedAd(parameters, activity, listener)
                show = { adapter.showRewardedAd(parameters, activity, listener) }
            }
            "banner" -> (adapter as MaxAdViewAdapter).loadAdViewAd(parameters, MaxAdFormat.BANNER, activity,
                printing(MaxAdViewAdapterListener::class.java) { name, args ->
                    if (name == "onAdViewAdLoaded") banner = args[0] as View
                })
            "native" -> (adapter as MaxNativeAdAdapter).loadNativeAd(parameters, activity, printing(MaxNativeAdAdapterListener::class.java))
            else -> error("format is one of interstitial, rewarded, banner, native")
        }
        // A single main-looper pass, so results posted after it are not waited for.
        shadowOf(Looper.getMainLooper()).idle()

        banner?.let {
            println("attaching the banner view, then clicking it")
            activity.setContentView(it)
            it.performClick()
        }
        show?.let {
            println("showing the ad on the activity")
            it()
            val dialog = ShadowDialog.getLatestDialog()
            // A show that opens no dialog skips the click and close, leaving only the second show.
            if (dialog != null) {
                println("clicking the ad, then closing it")
                dialog.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).performClick()
                dialog.dismiss()
                shadowOf(Looper.getMainLooper()).idle()
            }
            println("showing it once more")
            // Showing the same ad again; the printed listener calls show how the adapter answers a
            // repeated show.
            it()
        }
        adapter.onDestroy()
    }
}
