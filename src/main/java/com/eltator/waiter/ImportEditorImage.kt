/*
 * Imports an image from a source URL, passes the returned URL to
 * RestaurantImageCache.getOrDownload, and only then stores it as the "imageUrl" value, with the
 * working and error states tracking the call.
 */
package com.eltator.waiter

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.concurrent.CancellationException

internal suspend fun importEditorImage(
    onImportImage: suspend (String) -> String,
    sourceUrl: String,
    context: Context,
    values: SnapshotStateMap<String, String>,
    working: MutableState<Boolean>,
    error: MutableState<String>,
) {
    working.value = true
    error.value = ""
    try {
        val imageUrl = onImportImage(sourceUrl)
        RestaurantImageCache.getOrDownload(context, imageUrl)
        // If the import or the cache step throws, this line is skipped and the earlier imageUrl
        // value stays.
        values["imageUrl"] = imageUrl
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        error.value = exception.message ?: "The web image could not be imported."
    } finally {
        working.value = false
    }
}
