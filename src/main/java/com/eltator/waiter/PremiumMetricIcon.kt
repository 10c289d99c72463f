/*
 * Draws a decorative 20 dp icon tinted with the accent colour, inside 9 dp of padding on each
 * side, so it takes 38 dp square in total.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

@Composable
private fun PremiumMetricIcon(
    icon: ImageVector,
    accent: Color,
) {
    Icon(
        imageVector = icon,
        contentDescription = null,
        modifier = Modifier
            .padding(9.dp)
            .size(20.dp),
        tint = accent,
    )
}
