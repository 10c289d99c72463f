package com.eltator.waiter

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

/**
 * A bar per report row, in the report's order: total amount per day for sales-summary, orders
 * served per waiter for waiter-kpis, quantity per item otherwise. Nothing is drawn when every value
 * is zero.
 */
@Composable
internal fun PremiumReportChart(report: String, records: List<JsonObject>) {
    val key = when (report) {
        "sales-summary" -> "totalAmount"
        "waiter-kpis" -> "ordersServed"
        else -> "quantity"
    }
    val values = records.map { it.number(key).toFloat() }
    val maximum = values.maxOrNull()?.takeIf { it > 0f } ?: return
    val color = MaterialTheme.colorScheme.primary
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(label(key), style = MaterialTheme.typography.titleSmall)
            Canvas(Modifier.fillMaxWidth().height(160.dp).padding(top = 8.dp)) {
                val slot = size.width / values.size
                values.forEachIndexed { index, value ->
                    val height = size.height * value.coerceAtLeast(0f) / maximum
                    drawRect(color, Offset(index * slot + slot * 0.15f, size.height - height), Size(slot * 0.7f, height))
                }
            }
        }
    }
}
