/*
 * Turns a JSON array of order lines into a column with one row per object entry, separated by
 * faint dividers. Each row shows an optional quantity badge, then the item name filling the spare
 * width, then an optional formatted price at the end. Values are read through text and
 * formatDashboardValue, and each of name and price falls back from one field to another.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonElement

class DashboardComplexItemDetailsColumn(private val element: JsonElement) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
            // asJsonArray throws IllegalStateException if the element is not a JSON array, so
            // callers must pass an array. Entries that are not objects are skipped and draw
            // nothing.
            element.asJsonArray.forEachIndexed { index, item ->
                if (!item.isJsonObject) return@forEachIndexed
                val obj = item.asJsonObject
                // A divider goes above every entry after position 0, so nothing separates the
                // first row from the column's top edge.
                if (index > 0) {
                    HorizontalDivider(
                        Modifier.padding(
                            vertical = 8.dp
                        ),
                        color = MaterialTheme.colorScheme.outlineVariant.copy(
                            alpha = 0.5f
                        )
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // menuItemName is preferred, and a null or blank value falls back to name.
                    val name = text(obj, "menuItemName").takeIf { !it.isNullOrBlank() }
                        ?: text(obj, "name")
                    val quantity = text(obj, "quantity")
                    // In the same way, subtotal wins over price unless it is null or blank, and
                    // the chosen value is then formatted for display.
                    val price = formatDashboardValue(
                        text(obj, "subtotal").takeIf { !it.isNullOrBlank() } ?: text(
                            obj,
                            "price"
                        )
                    )
                    // The badge has a fixed 36 dp width so that names line up across rows. For
                    // example, a quantity of 2 shows as "2x".
                    if (quantity.isNotBlank()) Text(
                        "${quantity}x",
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.width(36.dp)
                    )
                    // weight(1f) comes from the Row's scope and gives the name all the width left
                    // after the badge and the price.
                    Text(
                        name,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.weight(1f)
                    )
                    // The price is left out whenever the formatted value is blank.
                    if (price.isNotBlank()) Text(
                        price,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    }

}
