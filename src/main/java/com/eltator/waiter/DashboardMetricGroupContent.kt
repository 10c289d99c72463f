/*
 * Lays out metric cards in a grid whose column count depends on the available width. Each key
 * becomes one card showing its value from the map, and all cards share one icon tint. Cards fill
 * rows in key order, with 12 dp gaps between rows and between cards.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private class DashboardMetricGroupContent(
    private val keys: List<String>,
    private val data: Map<String, String>,
    private val iconTint: Color,
) : @Composable (BoxWithConstraintsScope) -> Unit {

    @Composable
    override fun invoke(scope: BoxWithConstraintsScope) {
        // Widths of 540 dp or more get three columns and narrower widths get two, so 400 dp gives
        // two columns.
        val columns = if (scope.maxWidth >= 540.dp) 3 else 2
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // With three columns, five keys split into one row of three and one row of two.
            keys.chunked(columns).forEach { group ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // A key absent from the map shows an empty value rather than failing.
                    group.forEach { key ->
                        PremiumMetricCard(key, data[key].orEmpty(), iconTint, modifier = Modifier.weight(1f))
                    }
                    // Fill a short last row so its cards keep the same width as the others.
                    repeat(columns - group.size) { Spacer(modifier = Modifier.weight(1f)) }
                }
            }
        }
    }
}
