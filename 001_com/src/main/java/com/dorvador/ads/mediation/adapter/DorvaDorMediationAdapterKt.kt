/*
 * Turns the JSON string in a mediation bundle's "parameter" entry into a ServerParameter that
 * holds the placement ID and the yield-group bid price range. When parsing fails, it reports error
 * code 10 to the load callback.
 */
@file:JvmName("DorvaDorMediationAdapterKt")

package com.dorvador.ads.mediation.adapter

import android.os.Bundle

import androidx.annotation.Keep

import com.dorvador.ads.mediation.adapter.DorvaDorMediationAdapter.Companion.KEY_PARAMETER
import com.dorvador.ads.mediation.adapter.DorvaDorMediationAdapter.Companion.KEY_PLACEMENT_ID
import com.dorvador.ads.mediation.adapter.DorvaDorMediationAdapter.Companion.KEY_YIELD_GROUP_BID_PRICE
import com.dorvador.ads.mediation.log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.mediation.MediationAdLoadCallback

import org.json.JSONObject

@Keep
fun <T,M> extractServerParameter(serverExtra: Bundle, callback : MediationAdLoadCallback<T,M>) : ServerParameter? {
    // runCatching catches both malformed JSON and a missing key, because JSONObject.getString
    // throws when a key is absent.
    val parameter = runCatching {
        serverExtra.getString(KEY_PARAMETER)?.let {
            val jsonObject = JSONObject(it)
            ServerParameter(
                jsonObject.getString(KEY_PLACEMENT_ID),
                jsonObject.getString(KEY_YIELD_GROUP_BID_PRICE)
            )
        }
    }

    val error = parameter.exceptionOrNull()
    if (error != null) {
        callback.onFailure(
            AdError(
                10,
                "json parsing error enter parameter correctly",
                ""
            )
        )
        "json parsing error is ${error.message}".log()
    }
    // Returns null in two cases: when the entry is absent, with no error reported, or after
    // onFailure has been called.
    return parameter.getOrNull()
}
