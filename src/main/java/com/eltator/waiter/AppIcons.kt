package com.eltator.waiter

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/** The icons the management rows share. */
object AppIcons {
    val More: ImageVector = Icons.Default.MoreVert
}

/** An icon in the current content colour. */
@Composable
fun AppIcon(icon: ImageVector, contentDescription: String?) = Icon(icon, contentDescription)
