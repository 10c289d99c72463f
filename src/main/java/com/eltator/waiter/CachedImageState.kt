package com.eltator.waiter

import java.io.File

/**
 * Where a cached restaurant image stands: still loading, failed, or ready in a local file.
 */
sealed class CachedImageState {
    data object Loading : CachedImageState()
    data object Failed : CachedImageState()
    data class Ready(val file: File) : CachedImageState()
}
