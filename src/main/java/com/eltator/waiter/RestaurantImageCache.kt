/*
 * Downloads restaurant images and keeps them as files in a subdirectory of the app's internal
 * cache. Each file is named by the hex SHA-256 of the resolved image address, plus an extension
 * taken from the MIME type or the address path. getOrDownload first looks for a non-empty file
 * under any of the three extensions. If none exists, it fetches the image over HTTP, checks the
 * status, type and size, and passes the bytes to store. store writes to a temporary file and
 * renames it into place, so cachedFile and getOrDownload see either a whole file or none.
 */
package com.eltator.waiter

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Bounded cache of restaurant images kept in the app's internal cache
 * directory, keyed by the SHA-256 of the image address.
 */
object RestaurantImageCache {
    /**
     * 10 MiB, which is 10,485,760 bytes. It is checked against the declared length before reading
     * and against the real byte count afterwards.
     */
    internal const val MaximumImageBytes = 10 * 1024 * 1024

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * mkdirs runs on every call, so writers never need to check that the directory exists. Its
     * result is ignored when the directory is already there.
     */
    private fun directory(context: Context): File =
        File(context.cacheDir, "restaurant-images").apply { mkdirs() }

    private fun file(context: Context, imageUrl: String, mime: String = ""): File {
        val address = imageAddress(imageUrl)
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(address.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        // The MIME type or the path before any query decides the extension, and png is checked
        // before webp. For example, mime "image/jpeg" with an address ending ".webp?x=1" gives
        // "webp", and anything unmatched falls back to "jpg".
        val extension = when {
            mime.contains("png", true) ||
                address.substringBefore('?').endsWith(".png", true) -> "png"
            mime.contains("webp", true) ||
                address.substringBefore('?').endsWith(".webp", true) -> "webp"
            else -> "jpg"
        }
        return File(directory(context), "$digest.$extension")
    }

    fun cachedFile(context: Context, imageUrl: String): File? {
        if (imageUrl.isBlank()) return null
        val address = imageAddress(imageUrl)
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(address.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        // A temporary "digest.jpg.tmp" has nameWithoutExtension "digest.jpg", so it never matches
        // the digest. Empty files are skipped. The result is null if listFiles fails.
        return directory(context).listFiles()
            ?.firstOrNull { cached ->
                cached.isFile &&
                    cached.length() > 0 &&
                    cached.nameWithoutExtension == digest
            }
    }

    suspend fun store(
        context: Context,
        imageUrl: String,
        bytes: ByteArray,
        mime: String
    ): File? = withContext(Dispatchers.IO) {
        // Blank addresses, empty data and data over the limit return null before anything is
        // written.
        if (imageUrl.isBlank() || bytes.isEmpty() || bytes.size > MaximumImageBytes) return@withContext null
        val destination = file(context, imageUrl, mime)
        val temporary = File(destination.parentFile, "${destination.name}.tmp")
        // On any failure the temporary file is deleted and null is returned, so no partial image
        // stays behind.
        runCatching {
            temporary.writeBytes(bytes)
            if (destination.exists()) destination.delete()
            if (!temporary.renameTo(destination)) {
                error("Could not finish caching the image.")
            }
            destination
        }.onFailure { temporary.delete() }.getOrNull()
    }

    suspend fun getOrDownload(context: Context, imageUrl: String): File? =
        withContext(Dispatchers.IO) {
            if (imageUrl.isBlank()) return@withContext null
            val address = imageAddress(imageUrl)
            val candidates = listOf(
                file(context, address, "image/jpeg"),
                file(context, address, "image/png"),
                file(context, address, "image/webp")
            )
            // A cached hit returns without any network call.
            candidates.firstOrNull { it.exists() && it.length() > 0 }?.let { return@withContext it }
            runCatching {
                val request = Request.Builder()
                    .url(address)
                    .header("User-Agent", "VersaRestaurant-Android/3.6")
                    .build()
                ServerConnection.imageClient(address).newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        error("Image download failed (${response.code}).")
                    }
                    val body = response.body ?: error("Image response was empty.")
                    val contentLength = body.contentLength()
                    // contentLength is -1 when the server sends no length. In that case only the
                    // check on the bytes actually read applies.
                    if (contentLength >= 0 && contentLength > MaximumImageBytes) {
                        error("Image is larger than 10 MB.")
                    }
                    val contentType = response.header("Content-Type").orEmpty()
                    // Drops parameters, so "image/png; charset=x" becomes "image/png". A missing
                    // header becomes empty and fails the image check.
                    val mime = contentType.substringBefore(';')
                    if (!mime.startsWith("image/")) error("The response was not an image.")
                    val bytes = body.bytes()
                    if (bytes.isEmpty() || bytes.size > MaximumImageBytes) {
                        error("Image is empty or too large.")
                    }
                    // The extension comes from the response's MIME type, so later lookups succeed
                    // through the three candidates.
                    store(context, address, bytes, mime)
                }
            }.getOrNull()
        }
}
