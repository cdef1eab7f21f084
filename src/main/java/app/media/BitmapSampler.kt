/*
 * Decodes image bytes into a downsampled Bitmap in two passes. A bounds-only decode reads the
 * dimensions, then a power-of-two sample size brings the longest side under 512 pixels.
 */
package app.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlin.math.max

class BitmapSampler {

  companion object {
    fun decodeSampled(bytes: ByteArray?): Bitmap? {
      try {
        if (bytes != null) {
          val options = BitmapFactory.Options()
          options.inJustDecodeBounds = true
          BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)

          var largestWidth = max(options.outWidth, options.outHeight)

          var scale = 1
          val inSampeSizeMin = 512
          val inSampeSizeStep = 2
          val sampeSizeLimit = inSampeSizeMin

          // double the sample size until the longest side drops below the limit
          while (largestWidth / scale >= sampeSizeLimit) {
            scale *= inSampeSizeStep
          }

          options.inJustDecodeBounds = false
          options.inSampleSize = scale

          // Null input or any exception thrown while decoding ends in a null result instead of an
          // exception.
          return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        }

        return null
      } catch (e: Exception) {
        return null
      }
    }
  }
}
