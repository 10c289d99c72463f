/*
 * Reloads the current management module's records through reload, setting busy for the whole
 * request and turning failures into an error message. A 401 ApiException also logs the user out.
 * Non-blank Menu searches pause first, so a call cancelled during that pause sends no request.
 */
package com.eltator.waiter

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun refreshManagement(
    vm: WaiterViewModel,
    module: MutableState<ManagementModule>,
    search: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    records: MutableState<List<JsonObject>>,
    path: String,
    ui: UiState,
    menuCategoryId: MutableState<String?>,
    selectedFilter: MutableState<String>,
    menuPageSize: Int,
    menuPage: MutableIntState,
    selectedBusinessDate: MutableState<LocalDate>,
    menuTotalCount: MutableIntState,
    lookups: MutableState<Map<String, List<JsonObject>>>,
    selectedFloorId: MutableState<String?>,
) {
    // Debounce menu searches while the user is typing
    if (module.value.title == "Menu" && search.value.isNotBlank()) {
        delay(300)
    }
    // Clearing error up front means any message left showing belongs to this attempt.
    busy.value = true; error.value = ""
    // Dashboard records are emptied before loading, so old figures are not shown while busy.
    if (module.value.title == "Dashboard") records.value = emptyList()
    try { reload(vm, path, ui, module, menuCategoryId, selectedFilter, search, menuPageSize, menuPage, selectedBusinessDate, menuTotalCount, lookups, selectedFloorId, records) }
    catch (cancellation: CancellationException) {
        // Cancellation is rethrown instead of shown as an error; the finally block still resets
        // busy.
        throw cancellation
    }
    catch (exception: Exception) { if (exception is ApiException && exception.status == 401) vm.logout(); error.value = exception.message ?: "Request failed." }
    finally { busy.value = false }
}
