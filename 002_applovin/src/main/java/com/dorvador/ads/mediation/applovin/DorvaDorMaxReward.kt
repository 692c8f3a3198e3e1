/*
 * Supplies MAX with a reward whose amount is fixed at construction and whose label is always
 * empty.
 */
package com.dorvador.ads.mediation.applovin

import androidx.annotation.Keep
import com.applovin.mediation.MaxReward

@Keep
class DorvaDorMaxReward(private val rewardAmount: Int) : MaxReward {
    override fun getAmount() = rewardAmount
    override fun getLabel() = ""
}
