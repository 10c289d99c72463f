package com.eltator.waiter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

/**
 * One record as a card: its name, its readable fields and the module's actions. Report rows show
 * their rank and a bar scaled to the largest value of the report (ordersServed for waiter-kpis,
 * otherwise quantity); rank is -1 for a record missing from the list.
 */
@Composable
internal fun ManagementRecordCard(
    title: String,
    record: JsonObject,
    lookups: Map<String, List<JsonObject>>,
    reportType: String,
    rank: Int,
    reportMaximum: Float,
    actions: @Composable () -> Unit,
) {
    ElevatedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                if (title == "Reports" && rank >= 0) "#${rank + 1}  ${record.title()}" else record.title(),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
            if (title == "Reports" && reportMaximum > 0f) LinearProgressIndicator(
                progress = { record.number(if (reportType == "waiter-kpis") "ordersServed" else "quantity").toFloat() / reportMaximum },
                modifier = Modifier.fillMaxWidth()
            )
            Text(recordText(record), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            actions()
        }
    }
}
