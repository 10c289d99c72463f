/*
 * Shows a restaurant image that is first fetched into a local file and then drawn from that file.
 * A remembered state starts as Loading, and a launched effect asks RestaurantImageCache for the
 * file, switching the state to Ready or Failed. The box then renders a spinner, a broken-image
 * icon or Coil's AsyncImage for that state, over a faint surface-variant background.
 */
package com.eltator.waiter

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

@Composable
fun CachedRestaurantImage(
    imageUrl: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.Crop
) {
    val context: Context = LocalContext.current
    // Keying remember on imageUrl resets the state to Loading whenever the URL changes, so the
    // image for an old URL is not kept on screen for a new one.
    var state by remember(imageUrl) {
        mutableStateOf<CachedImageState>(CachedImageState.Loading)
    }

    // Restarts with each new URL; a null result from the cache means the image could not be
    // obtained, which shows the broken-image icon.
    LaunchedEffect(imageUrl) {
        val file = RestaurantImageCache.getOrDownload(context, imageUrl)
        state = if (file == null) CachedImageState.Failed else CachedImageState.Ready(file)
    }

    Box(
        modifier = modifier.background(
            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)
        ),
        contentAlignment = Alignment.Center
    ) {
        when (val current = state) {
            CachedImageState.Loading -> {
                CircularProgressIndicator(
                    modifier = Modifier.size(26.dp),
                    strokeWidth = 2.dp
                )
            }

            CachedImageState.Failed -> {
                Icon(
                    imageVector = Icons.Default.BrokenImage,
                    contentDescription = contentDescription,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            is CachedImageState.Ready -> {
                // Loads from the local file rather than the URL, filling the box and applying the
                // caller's scale.
                AsyncImage(
                    model = current.file,
                    contentDescription = contentDescription,
                    contentScale = scale,
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }
}
