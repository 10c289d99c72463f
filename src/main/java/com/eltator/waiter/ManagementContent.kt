package com.eltator.waiter

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

/** The scaffold's content part: ManagementScreenContent under the parameter names ManagementScaffold passes. */
internal fun ManagementContent(
    module: MutableState<ManagementModule>, menuPage: MutableIntState, gridState: LazyGridState, menuTotalCount: MutableIntState,
    dateRecords: List<JsonObject>, selectedBusinessDate: MutableState<LocalDate>, selectedFilter: MutableState<String>,
    selectedFloorId: MutableState<String?>, floors: List<JsonObject>, selectedFloor: JsonObject?, floorRecords: List<JsonObject>,
    menuCategoryId: MutableState<String?>, scope: CoroutineScope, vm: WaiterViewModel, ui: UiState, context: Context,
    visible: List<JsonObject>, exportLauncher: ManagedActivityResultLauncher<String, Uri?>, filters: List<String>, reportMaximum: Float,
    imageLauncher: ManagedActivityResultLauncher<String, Uri?>, busy: MutableState<Boolean>, error: MutableState<String>,
    search: MutableState<String>, menuPageSize: Int, lookups: MutableState<Map<String, List<JsonObject>>>,
    records: MutableState<List<JsonObject>>, report: MutableState<String>, printerSettings: MutableState<Boolean>,
    confirmation: MutableState<Confirmation?>, days: MutableState<String>, editor: MutableState<Editor?>, exportText: MutableState<String>,
    imageTarget: MutableState<JsonObject?>, recipe: MutableState<JsonObject?>, detail: MutableState<JsonObject?>,
) = ManagementScreenContent(
    module, menuPage, gridState, menuTotalCount, dateRecords, selectedBusinessDate, selectedFilter, selectedFloorId, floors, selectedFloor,
    floorRecords, menuCategoryId, scope, vm, ui, context, visible, exportLauncher, filters, reportMaximum, imageLauncher, busy, error, search,
    menuPageSize, lookups, records, report, printerSettings, confirmation, days, editor, exportText, imageTarget, recipe, detail
)
