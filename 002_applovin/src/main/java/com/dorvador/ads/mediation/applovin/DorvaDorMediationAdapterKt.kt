/*
 * Turns the MAX custom-parameter Bundle into a ServerParameter. It reads a JSON string under the
 * parameter key when present and flat Bundle keys otherwise, and it logs any exception and returns
 * null.
 */
@file:JvmName("DorvaDorMediationAdapterKt")

package com.dorvador.ads.mediation.applovin

import android.os.Bundle
import androidx.annotation.Keep
import com.dorvador.ads.mediation.log
import org.json.JSONObject

@Keep
fun extractServerParameter(serverExtra: Bundle): ServerParameter? {
    // A malformed parameter string throws here and yields null, with no fall back to flat keys;
    // {"placement_id":"p1"} gives placementId p1 and a null price range.
    return runCatching {
        serverExtra.getString(DorvaDorMediationAdapter.KEY_PARAMETER)?.let { params ->
            val parameters = JSONObject(params)
            ServerParameter(
                placementId = parameters.optString(DorvaDorMediationAdapter.KEY_PLACEMENT_ID, null),
                yieldGroupBidPriceRange = parameters.optString(DorvaDorMediationAdapter.KEY_YIELD_GROUP_BID_PRICE, null)
            )
        } ?: ServerParameter(
            placementId = serverExtra.getString(DorvaDorMediationAdapter.KEY_PLACEMENT_ID),
            yieldGroupBidPriceRange = serverExtra.getString(DorvaDorMediationAdapter.KEY_YIELD_GROUP_BID_PRICE))
    }.onFailure {
        log("server parameter extraction error: ${it.message}")
    }.getOrNull()
}
