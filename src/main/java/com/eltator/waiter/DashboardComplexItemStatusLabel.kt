/*
 * Shows a status string as a bold medium label in the given colour, padded 8 dp sideways and 4 dp
 * vertically. As a no-argument composable lambda, an instance can fill any plain composable slot.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class DashboardComplexItemStatusLabel(
    private val status: String,
    private val statusColor: Color
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        Text(
            status,
            color = statusColor,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
        )
    }
}
