// Stand-in for the Google Mobile Ads SDK's reward type, which no registry here serves.
package com.google.android.gms.ads.rewarded

interface RewardItem {
    fun getType(): String
    fun getAmount(): Int
}
