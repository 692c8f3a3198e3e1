/*
 * Carries the placement id, which loaders require to be non-empty, and an optional bid price
 * range.
 */
package com.dorvador.ads.mediation.applovin

import androidx.annotation.Keep

@Keep
data class ServerParameter(val placementId: String?, val yieldGroupBidPriceRange: String? = null)
