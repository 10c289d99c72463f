/*
 * Shows the report picker as one lazy grid item: a row of chips, one per reportChoices entry, and
 * beneath it either day-range chips or a fixed subtitle, depending on the selected report. Chips
 * write straight into the shared report and days states. Every chip is disabled while busy is
 * true, so no choice can be made while a report is loading.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

@Suppress("FunctionName")
internal class ManagementScreenReportItem(
    private val report: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val days: MutableState<String>,
) {
    @Composable
    operator fun LazyGridItemScope.invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each entry's key is the chip label, and its value is the report id stored in
                // report.
                items(reportChoices.entries.toList()) { choice ->
                    reportChoiceItem(choice, report, busy)
                }
            }
            // Day range choices only apply to the period-based reports
            if (report.value in listOf("sales-summary", "waiter-kpis")) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Days are kept as strings, so the chosen range is stored as text such as
                    // "30".
                    items(listOf("7", "30", "90")) { day ->
                        dayChoiceItem(day, days, busy)
                    }
                }
            } else {
                // Any report other than daily-menu-totals gets the all-time subtitle, including an
                // id that matches no choice.
                val reportSubtitle = when (report.value) {
                    "daily-menu-totals" -> "Today · completed orders"
                    else -> "All-time best sellers"
                }
                Text(
                    reportSubtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }

}

/** A report chip labelled with the choice's name; choosing it loads that report. */
@Composable
internal fun reportChoiceItem(choice: Map.Entry<String, String>, report: MutableState<String>, busy: MutableState<Boolean>) {
    // Selection compares the stored id with choice.value, not with the label, so a report value
    // that matches no entry leaves every chip unselected.
    FilterChip(selected = report.value == choice.value, onClick = { report.value = choice.value }, enabled = !busy.value, label = { Text(choice.key) })
}

/** A day-range chip, e.g. "30 days". */
@Composable
internal fun dayChoiceItem(day: String, days: MutableState<String>, busy: MutableState<Boolean>) {
    // Tapping a chip stores its string in days. A days value outside 7, 30 and 90 leaves every
    // chip unselected.
    FilterChip(selected = days.value == day, onClick = { days.value = day }, enabled = !busy.value, label = { Text("$day days") })
}
