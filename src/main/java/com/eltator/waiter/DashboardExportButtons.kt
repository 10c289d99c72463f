/*
 * Supplies the CSV and PDF export buttons as composable content for a flow row. One enabled flag
 * controls both buttons, so export is offered in both formats or in neither.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable

@OptIn(ExperimentalLayoutApi::class)
internal class DashboardExportButtons(
    private val onCsv: () -> Unit,
    private val exportEnabled: Boolean,
    private val onPdf: () -> Unit,
) : @Composable (FlowRowScope) -> Unit {

    @Composable
    override fun invoke(scope: FlowRowScope) {
        // Each click goes straight to the caller's callback for that format.
        OutlinedButton(onClick = onCsv, enabled = exportEnabled) { Text("CSV") }
        OutlinedButton(onClick = onPdf, enabled = exportEnabled) { Text("PDF") }
    }
}
