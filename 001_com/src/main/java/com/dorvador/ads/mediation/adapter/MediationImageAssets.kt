package com.dorvador.ads.mediation.adapter

import androidx.annotation.Keep

/**
 * Image asset of mediation
 */
@Keep
data class MediationImageAssets(val icon: DorvaDorNativeAdImage? = null, val image: DorvaDorNativeAdImage? = null)
