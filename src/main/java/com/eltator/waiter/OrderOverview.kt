package com.eltator.waiter

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.google.gson.JsonObject

/**
 * The head of an order sheet: table or takeaway, status, waiter and time, the item lines unless
 * showItems is false, the stored total and the notes.
 */
@Composable
internal fun OrderOverview(order: JsonObject, showItems: Boolean = true) {
    val table = if (text(order, "isTakeaway") == "true") "Takeaway" else "Table ${text(order, "tableNumber")}"
    Text("$table · ${text(order, "status")}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    val waiter = text(order, "waiterName").ifBlank { text(order, "staffName") }
    Text(listOf(waiter, text(order, "createdAt").displayDate()).filter(String::isNotBlank).joinToString(" · "), color = MaterialTheme.colorScheme.onSurfaceVariant)
    if (showItems) order.getAsJsonArray("orderItems")?.forEach {
        val item = it.asJsonObject
        DetailLine("${text(item, "quantity")}x ${text(item, "menuItemName")}", amount(text(item, "subtotal")))
    }
    DetailLine("Total", amount(text(order, "totalAmount")))
    if (text(order, "notes").isNotBlank()) Text(text(order, "notes"), style = MaterialTheme.typography.bodySmall)
}
