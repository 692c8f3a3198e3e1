package com.dorvador.ads.mediation

import android.util.Log

/**
 * An empty prefix still leaves a leading space before the message.
 */
fun String.log(prefix: String = "") {
    Log.d("custom adapter log", "$prefix $this")
}

/**
 * Logs message the same way as String.log.
 */
@JvmName("logMessage")
fun log(message: String, prefix: String = "") = message.log(prefix)
