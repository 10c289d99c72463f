/*
 * Builds and prints a business report: it fetches the shop's menu items, keeps those passing the
 * screen's category, availability and search states, then passes them with the module title,
 * lookups, report name and filter notes to businessReportFor and prints the result. Being a
 * suspend function, it must run inside a coroutine.
 */
package com.eltator.waiter

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.google.gson.JsonParser

internal suspend fun printReport(
    vm: WaiterViewModel,
    ui: UiState,
    context: Context,
    filterNotes: String,
    menuCategoryId: MutableState<String?>,
    selectedFilter: MutableState<String>,
    search: MutableState<String>,
    module: MutableState<ManagementModule>,
    lookups: MutableState<Map<String, List<JsonObject>>>,
    report: MutableState<String>,
) {
    // Keep only the menu rows matching the current category, availability and search filters
    val menuRows = rows(JsonParser.parseString(vm.api.call("api/menuitems", ui.shop))).filter { item ->
        !((menuCategoryId.value != null && text(item, "categoryId") != menuCategoryId.value) ||
                (selectedFilter.value != "All" && text(item, "isAvailable") != (selectedFilter.value == "Available").toString()) ||
                (search.value.isNotBlank() && !recordText(item).contains(search.value.trim(), ignoreCase = true)))
    }
    // With selectedFilter "Available" an item passes only if its isAvailable text is "true", and
    // any other value except "All" requires "false". A blank search skips the text match, and a
    // null category skips the category check.
    printBusinessReport(
        context,
        businessReportFor(
            module.value.title,
            menuRows,
            lookups.value,
            report.value,
            filterNotes,
        ),
    )
}
