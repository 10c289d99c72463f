/*
 * Saves a menu item with its ingredient list through a PUT request, clears recipe, then reloads
 * the current module's records with the same state that refreshManagement passes to reload.
 */
package com.eltator.waiter

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.LocalDate

internal suspend fun saveItemAndReload(
    item: JsonObject,
    ingredients: JsonArray,
    vm: WaiterViewModel,
    ui: UiState,
    recipe: MutableState<JsonObject?>,
    path: String,
    module: MutableState<ManagementModule>,
    menuCategoryId: MutableState<String?>,
    selectedFilter: MutableState<String>,
    search: MutableState<String>,
    menuPageSize: Int,
    menuPage: MutableIntState,
    selectedBusinessDate: MutableState<LocalDate>,
    menuTotalCount: MutableIntState,
    lookups: MutableState<Map<String, List<JsonObject>>>,
    selectedFloorId: MutableState<String?>,
    records: MutableState<List<JsonObject>>,
) {
    // Ingredients are added to item itself, so the caller's object changes too, and any existing
    // ingredients member is replaced.
    item.add("ingredients", ingredients)
    // If this call throws, recipe stays set and no reload runs.
    vm.api.call("api/menuitems/${item.text("id")}", ui.shop, "PUT", item)
    recipe.value = null
    // No busy or error handling wraps this reload, so exceptions reach the caller.
    reload(vm, path, ui, module, menuCategoryId, selectedFilter, search, menuPageSize, menuPage, selectedBusinessDate, menuTotalCount, lookups, selectedFloorId, records)
}
