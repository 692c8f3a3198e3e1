// Stand-in for the DorvaDor ads SDK, which no registry here serves (see README.md). Its ad server
// is the remote config shipped beside it, dorvador-remote-config.json.
package com.dorvador.sdk.mediation

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

object DorvaDor {
    private const val REMOTE_CONFIG = "/dorvador-remote-config.json"

    private var remoteConfig = ""
    internal var placements = emptyMap<String, Placement>()
    internal var isInitialized = false

    var isDrivenByCustomAdapter = false
        private set

    /** Marks the SDK as driven by a custom mediation adapter. */
    fun setFromCustomAdapter() {
        isDrivenByCustomAdapter = true
    }

    /** The remote config as last read, empty before initialization. */
    fun getRemoteConfigSnapshot() = remoteConfig

    /**
     * Reads the remote config and reports one status per mediated network on the main thread; the
     * SDK is initialized once that list is not empty.
     */
    fun initializeSdk(context: Context, listener: InitializationListener) {
        val text = DorvaDor::class.java.getResourceAsStream(REMOTE_CONFIG)!!.bufferedReader().use { it.readText() }
        val config = JSONObject(text)
        remoteConfig = text
        placements = config.getJSONArray("placements").objects().map(::Placement).associateBy { it.id }
        val networks = config.getJSONArray("networks")
        val statuses = (0 until networks.length()).map { AdapterStatus(networks.getString(it), true) }
        Handler(Looper.getMainLooper()).post {
            isInitialized = statuses.isNotEmpty()
            listener.onInitializationComplete(statuses)
        }
    }

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
}

data class AdapterStatus(val networkName: String, val isReady: Boolean)

interface InitializationListener {
    fun onInitializationComplete(adapterStatus: List<AdapterStatus>)
}

enum class PrecisionType { ESTIMATED }

/** One placement of the remote config: an ad of one format at one price. */
class Placement internal constructor(private val json: JSONObject) {
    val id: String = json.getString("id")
    val format: String = json.getString("format")
    val ecpm = json.getDouble("ecpm")
    val network: String = json.getString("network")
    val reward = json.optInt("reward")

    internal fun text(name: String): String? = json.optString(name).ifEmpty { null }

    /** An asset shipped beside the remote config, as a URL that URL.openStream() opens. */
    internal fun assetUrl(name: String) = text(name)?.let { DorvaDor::class.java.getResource("/$it")?.toString() }

    /** The creative: white text on dark blue. */
    fun creative(context: Context): View = TextView(context).apply {
        text = "DorvaDor $format ad\n$id"
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.rgb(26, 35, 126))
        setPadding(48, 48, 48, 48)
    }
}
