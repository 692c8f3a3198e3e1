// Stand-in for the Google Mobile Ads SDK's native ad image type, which no registry here serves.
package com.google.android.gms.ads.nativead

import android.graphics.drawable.Drawable
import android.net.Uri

abstract class NativeAd {
    abstract class Image {
        abstract fun getDrawable(): Drawable
        abstract fun getUri(): Uri
        abstract fun getScale(): Double
    }
}
