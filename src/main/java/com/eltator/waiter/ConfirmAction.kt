/*
 * Carries out a confirmed request. It sends the Confirmation's method and body to its path under
 * api/ for the current shop, then clears the confirmation and detail state and calls reload with
 * the screen's current state.
 */
package com.eltator.waiter

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

import java.time.LocalDate

internal suspend fun confirmAction(
    confirm: Confirmation,
    vm: WaiterViewModel,
    ui: UiState,
    module: MutableState<ManagementModule>,
    menuCategoryId: MutableState<String?>,
    selectedFilter: MutableState<String>,
    search: MutableState<String>,
    selectedBusinessDate: MutableState<LocalDate>,
    selectedFloorId: MutableState<String?>,
    records: MutableState<List<JsonObject>>,
    lookups: MutableState<Map<String, List<JsonObject>>>,
    confirmation: MutableState<Confirmation?>,
    detail: MutableState<JsonObject?>,
    path: String,
    menuPage: MutableIntState,
    menuPageSize: Int,
    menuTotalCount: MutableIntState,
) {
    // If this call throws, the state below stays as it was and reload is never reached.
    vm.api.call("api/${confirm.path}", ui.shop, confirm.method, confirm.body)
    confirmation.value = null
    detail.value = null
    // reload runs only after the request returns; its arguments follow reload's own order, with
    // menuPageSize before menuPage, not this function's order.
    reload(
        vm,
        path,
        ui,
        module,
        menuCategoryId,
        selectedFilter,
        search,
        menuPageSize,
        menuPage,
        selectedBusinessDate,
        menuTotalCount,
        lookups,
        selectedFloorId,
        records,
    )
}
