package com.brasavia.norquayscale

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Turns a captured photo into a small JPEG byte array.
 *
 * The photo is decoded, scaled down to roughly [maxDim] pixels on the long edge,
 * and re-encoded as JPEG. The original file is left untouched.
 */
object Images {

    /**
     * Scale an image down to [maxDim] on its longest edge and return the
     * JPEG bytes. Throws [IllegalStateException] if the file cannot be decoded.
     */
    fun toJpegBytes(
        file: File,
        maxDim: Int = 1600,
        quality: Int = 85,
    ): ByteArray {
        // This first pass reads only the width and height and allocates no pixels. If the file
        // can't be read, the sizes stay negative, the loop below never runs, and the second decode
        // fails.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)

        // Sample down by powers of two — decodes only a fraction of the pixels
        // that would be thrown away anyway.
        var sample = 1
        // Stops at the first power of two that brings both edges to maxDim or below. For example,
        // 4000×3000 with maxDim 1600 gives a sample of 4 (1000×750).
        while (bounds.outWidth / sample > maxDim || bounds.outHeight / sample > maxDim) {
            sample *= 2
        }

        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val bitmap = BitmapFactory.decodeFile(file.absolutePath, opts)
            ?: error("Could not read the photo")

        return ByteArrayOutputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            // The bitmap isn't used after compressing, so its pixel memory is released before the
            // bytes are returned.
            bitmap.recycle()
            out.toByteArray()
        }
    }
}
