package com.dorvador.ads.mediation.adapter

import androidx.annotation.Keep

/**
 * Dorvador server parameter for ads delivery
 */
@Keep
data class ServerParameter(
    val placementId: String?,
    val yieldGroupBidPriceRange: String? = null
)
