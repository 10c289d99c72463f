/*
 * Takes a picked image through type checking, reading, size checking, optimizing, upload and
 * caching, with the shared working and error states set around the whole sequence. The type is
 * checked before any bytes are read and the size before optimizing. The URL is written to values
 * only after both the upload and the cache store succeed.
 */
package com.eltator.waiter

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads, checks and optimizes the picked image, uploads it and stores the resulting URL in the record.
internal suspend fun uploadEditorImage(
    context: Context,
    uri: Uri,
    onUploadImage: suspend (ByteArray, String) -> String,
    values: SnapshotStateMap<String, String>,
    working: MutableState<Boolean>,
    error: MutableState<String>
) {
    working.value = true
    error.value = ""
    try {
        val mime = context.contentResolver.getType(uri).orEmpty()
        require(mime in listOf("image/jpeg", "image/png", "image/webp")) { "Choose a JPEG, PNG or WebP image." }
        val bytes = withContext(Dispatchers.IO) {
            // Reading runs on the IO dispatcher, and a null stream from the resolver becomes an
            // error.
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw IllegalStateException("Cannot read image.")
        }
        require(bytes.size <= RestaurantImageCache.MaximumImageBytes) { "Choose an image smaller than 10 MB." }
        val optimized = withContext(Dispatchers.Default) { ImageUploadOptimizer.prepare(bytes, mime) }
        val url = onUploadImage(optimized.bytes, optimized.mime)
        RestaurantImageCache.store(context, url, optimized.bytes, optimized.mime)
        values["imageUrl"] = url
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so the coroutine stops, rather than being shown as an upload
        // error.
        throw cancelled
    } catch (exception: Exception) {
        error.value = exception.message ?: "The image could not be uploaded."
    } finally {
        // Clears the flag on every path, including cancellation.
        working.value = false
    }
}
