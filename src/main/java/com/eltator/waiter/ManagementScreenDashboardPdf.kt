package com.eltator.waiter

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

/**
 * The dashboard's sold-menu print/PDF: the summary's soldMenuReport goes to Android printing. A
 * summary without that report shows the error to update the API.
 */
internal class ManagementScreenDashboardPdf(
    private val context: Context,
    private val summary: JsonObject,
    private val lookups: MutableState<Map<String, List<JsonObject>>>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val vm: WaiterViewModel,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        runTask(scope, busy, vm, error) {
            printBusinessReport(context, soldMenuReport(summary, lookups.value["settings"]?.firstOrNull()))
        }
    }
}
