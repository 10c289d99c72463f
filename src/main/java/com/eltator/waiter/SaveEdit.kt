/*
 * Saves an editor's changes. It sends the body with the Editor's method to its path under api/ for
 * the current shop, then runs follow-up steps chosen by path and method. Last, it clears the
 * editor and detail state and calls reload. After reloading, a non-Menu module's cached lookup
 * list is replaced by the new records.
 */
package com.eltator.waiter

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.time.LocalDate

/**
 * The body is changed in place by the inventory rule below, so the caller's object gains the added
 * field.
 */
internal suspend fun saveEdit(
    edit: Editor,
    body: JsonObject,
    vm: WaiterViewModel,
    ui: UiState,
    module: MutableState<ManagementModule>,
    menuCategoryId: MutableState<String?>,
    menuPage: MutableIntState,
    menuPageSize: Int,
    menuTotalCount: MutableIntState,
    selectedFilter: MutableState<String>,
    search: MutableState<String>,
    selectedBusinessDate: MutableState<LocalDate>,
    selectedFloorId: MutableState<String?>,
    lookups: MutableState<Map<String, List<JsonObject>>>,
    records: MutableState<List<JsonObject>>,
    editor: MutableState<Editor?>,
    detail: MutableState<JsonObject?>,
    path: String,
) {
    // Inventory updates also send the quantity as last loaded as expectedQuantity, so the server can
    // refuse an edit made over a newer stock count.
    if (edit.path.startsWith("inventory/") && edit.method == "PUT") body.add("expectedQuantity", edit.value["quantity"])
    // If the call throws, every later step is skipped. The response text is read only when a floor
    // is created.
    val response = vm.api.call("api/${edit.path}", ui.shop, edit.method, body)
    // The language is taken from the body that was sent, not from the response.
    if (edit.path == "settings") vm.applyLanguage(body.text("language"))
    if (edit.path == "floors" && edit.method == "POST") {
        // The new floor's id is read from the parsed response. A response that is not a JSON
        // object throws here, before the editor is cleared.
        val created = JsonParser.parseString(response).asJsonObject
        selectedFloorId.value = created.text("id")
        search.value = ""
        selectedFilter.value = "All"
    }
    if (edit.path == "tables" && edit.method == "POST") {
        // For a new table, the floor is taken from the body's floorId, so the selection moves to
        // that table's floor.
        selectedFloorId.value = body.text("floorId")
        search.value = ""
        selectedFilter.value = "All"
    }
    // These are cleared only after a successful call, so a failed save leaves the editor state
    // set.
    editor.value = null
    detail.value = null
    // reload receives the screen's path argument, which is separate from edit.path.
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
    // Keep the cached lookup list for this module in step with the reloaded records
    if (module.value.title != "Menu" && lookups.value.containsKey(module.value.path)) lookups.value = lookups.value + (module.value.path to records.value)
}
