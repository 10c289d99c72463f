/*
 * Loads lookup lists from the shop's API into a shared map, fetching each key only while the map
 * lacks it and writing failure messages into error.
 */
package com.eltator.waiter

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.CancellationException

internal suspend fun loadLookups(user: Staff, vm: WaiterViewModel, ui: UiState, lookups: MutableState<Map<String, List<JsonObject>>>, error: MutableState<String>) {
    try {
        // Staff who can manage get five lookup keys; everyone else gets only tables and settings.
        val keys = if (user.canManage) listOf("categories", "counters", "floors", "tables", "settings") else listOf("tables", "settings")
        // The key is checked again after the suspending call, so an entry stored meanwhile is kept
        // and not replaced.
        keys.forEach { key -> if (key !in lookups.value) { val next = rows(JsonParser.parseString(vm.api.call("api/$key", ui.shop))); if (key !in lookups.value) lookups.value = lookups.value + (key to next) } }
    } catch (cancellation: CancellationException) { throw cancellation } catch (exception: Exception) { error.value = exception.message ?: "" }
}
