package com.eltator.waiter

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

/**
 * The dashboard's sold-menu CSV: the summary's soldMenuReport becomes the export text, and the
 * launcher asks where to write it. A summary without that report shows the error to update the
 * API.
 */
internal class ManagementScreenDashboardExport(
    private val summary: JsonObject,
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val lookups: MutableState<Map<String, List<JsonObject>>>,
    private val exportText: MutableState<String>,
    private val selectedBusinessDate: MutableState<LocalDate>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val vm: WaiterViewModel,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        runTask(scope, busy, vm, error) {
            exportText.value = soldMenuCsv(soldMenuReport(summary, lookups.value["settings"]?.firstOrNull()))
            exportLauncher.launch("sold-menu-${selectedBusinessDate.value}.csv")
        }
    }
}
