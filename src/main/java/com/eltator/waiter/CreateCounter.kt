package com.eltator.waiter

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject
import com.google.gson.JsonParser

/** Creates a counter on the server and appends it to the cached lookups. */
internal suspend fun createCounter(
    name: String,
    vm: WaiterViewModel,
    ui: UiState,
    lookups: MutableState<Map<String, List<JsonObject>>>
): JsonObject {
    // Throws if the response is not a JSON object, leaving the lookups unchanged.
    val created = JsonParser.parseString(vm.api.call("api/counters", ui.shop, "POST", mapOf("name" to name))).asJsonObject
    val current = lookups.value
    val counters = current["counters"].orEmpty() + created

    // A new map and list are assigned so that observers of the state recompose.
    lookups.value = current + ("counters" to counters)
    return created
}
