/*
 * Shows a report chart as one lazy grid item, passing the current report name and its record list
 * from shared state to PremiumReportChart; reading both state values here recomposes the chart
 * when either changes.
 */
package com.eltator.waiter

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

@Suppress("FunctionName")
internal class ManagementScreenChartItem(
    private val report: MutableState<String>,
    private val records: MutableState<List<JsonObject>>,
) {
    @Composable
    operator fun LazyGridItemScope.invoke() {
        PremiumReportChart(
            report.value,
            records.value,
        )
    }

}
