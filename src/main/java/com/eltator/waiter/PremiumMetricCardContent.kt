/*
 * Draws the inside of a dashboard metric card from a key, a raw value string and an accent color.
 * An icon is picked by matching words in the key. It sits on a white rounded tile, with a small
 * accent dot at the far end of the same row. The formatted value and a label go below. Because it
 * extends ColumnScope, it can only be called inside a Column.
 */
package com.eltator.waiter

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.TableRestaurant
import androidx.compose.material.icons.filled.TrendingDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.PremiumMetricCardContent(
    key: String,
    value: String,
    accent: Color
) {

    // The 18dp padding and 12dp spacing apply to all three rows: the icon row, the value and the
    // label.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {

        // The icon is picked from the metric key's wording.
        val icon = when {

            // Checks run top to bottom and the first match wins. A key such as "tableOrders" gets
            // the table icon, not the receipt. The true argument makes matching ignore case.
            key.contains("table", true) ->
                Icons.Filled.TableRestaurant

            key.contains("order", true) ->
                Icons.Filled.Receipt

            // Either word picks the downward-trend icon. A key with none of these words, including
            // an empty key, gets the money icon.
            key.contains("expense", true) ||
            key.contains("cost", true) ->
                Icons.Filled.TrendingDown

            else ->
                Icons.Filled.AttachMoney
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {

            Surface(
                shape = RoundedCornerShape(12.dp),
                color = Color.White
            ) {

                // The null description marks the icon as decorative, so accessibility services
                // skip it.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = accent,
                    modifier = Modifier.padding(11.dp)
                )
            }

            // The 7dp corner radius on a 7dp box makes the shape a round accent dot.
            Box(
                modifier = Modifier
                    .size(7.dp)
                    .background(accent, RoundedCornerShape(7.dp))
            )
        }

        // One line with an ellipsis keeps a long value from wrapping and making this card taller
        // than the others.
        Text(
            text = formatDashboardValue(value),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            color = Color(0xFF182C46),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )

        // Only the exact, case-sensitive key "totalOrdersToday" gets a fixed label. Two minimum
        // lines keep short labels as tall as wrapped ones.
        Text(
            text = if (key == "totalOrdersToday") "Total Orders" else label(key),
            style = MaterialTheme.typography.bodySmall,
            color = Color(0xFF52647B),
            minLines = 2
        )
    }
}
