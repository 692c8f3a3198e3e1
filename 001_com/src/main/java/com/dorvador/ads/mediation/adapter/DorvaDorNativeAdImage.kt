/*
 * Wraps a downloaded bitmap as a Google NativeAd.Image so the mapper can expose it as an icon or
 * image. downloadImage fetches the URL on the IO dispatcher and decodes the stream into a
 * BitmapDrawable that keeps the source URL. Any exception during the fetch or decode is printed,
 * and the method returns null.
 */
package com.dorvador.ads.mediation.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import androidx.annotation.Keep
import com.google.android.gms.ads.nativead.NativeAd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

@Keep
@SuppressLint("RestrictedApi")
class DorvaDorNativeAdImage  private constructor(private val drawable: Drawable, private val url : String?):
    NativeAd.Image()  {

    override fun getDrawable(): Drawable {
        return drawable
    }

    /**
     * A null or empty URL is reported as Uri.EMPTY rather than a parsed URI.
     */
    override fun getUri(): Uri {
        val uri = url?.takeIf { it.isNotEmpty() }?.let {
            Uri.parse(it)
        }
        return uri ?: Uri.EMPTY
    }

    /**
     * The scale is fixed at 1.0 for every image.
     */
    override fun getScale(): Double {
        return 1.0
    }

    companion object {
        suspend fun downloadImage(context: Context, url : String) : DorvaDorNativeAdImage? {
            return withContext(Dispatchers.IO) {
                try {
                    val imageUrl = URL(url)
                    // The use block closes the network stream even when decoding throws.
                    imageUrl.openStream().use {
                        val bitmap = BitmapFactory.decodeStream(it)
                        DorvaDorNativeAdImage(BitmapDrawable(context.resources,bitmap), url)
                    }
                } catch (exp : Exception) {
                    exp.printStackTrace()
                    null
                }
            }
        }
    }
}
