package com.eltator.waiter

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream

/**
 * Checks a picked or downloaded image and shrinks it for upload. An image whose longer edge is
 * within MaximumEdge pixels is sent unchanged; a larger one is scaled down to that edge and
 * re-encoded in its own format (JPEG, PNG or WebP).
 */
object ImageUploadOptimizer {
    private const val MaximumEdge = 1600

    fun prepare(bytes: ByteArray, mime: String): PreparedImage {
        @Suppress("DEPRECATION")
        val format = when (mime.lowercase()) {
            "image/jpeg" -> Bitmap.CompressFormat.JPEG
            "image/png" -> Bitmap.CompressFormat.PNG
            "image/webp" -> Bitmap.CompressFormat.WEBP
            else -> throw IllegalArgumentException("Choose a JPEG, PNG or WebP image.")
        }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "The image could not be read." }
        val edge = maxOf(bounds.outWidth, bounds.outHeight)
        if (edge <= MaximumEdge) return PreparedImage(bytes, mime.lowercase())
        // Decodes at the largest power-of-two reduction that still keeps MaximumEdge, so a very
        // large photo never needs its full size in memory.
        var sample = 1
        while (edge / (sample * 2) >= MaximumEdge) sample *= 2
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: throw IllegalArgumentException("The image could not be read.")
        val scale = MaximumEdge.toFloat() / maxOf(decoded.width, decoded.height)
        val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(decoded, (decoded.width * scale).toInt().coerceAtLeast(1), (decoded.height * scale).toInt().coerceAtLeast(1), true)
        } else decoded
        val output = ByteArrayOutputStream()
        check(scaled.compress(format, 85, output)) { "The image could not be prepared." }
        if (scaled !== decoded) scaled.recycle()
        decoded.recycle()
        return PreparedImage(output.toByteArray(), mime.lowercase())
    }
}
