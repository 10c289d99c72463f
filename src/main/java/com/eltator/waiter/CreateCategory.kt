package com.eltator.waiter

import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject
import com.google.gson.JsonParser

/** Creates a category on the server and appends it to the cached lookups. */
internal suspend fun createCategory(
    name: String,
    vm: WaiterViewModel,
    ui: UiState,
    lookups: MutableState<Map<String, List<JsonObject>>>
): JsonObject {
    // Throws if the response is not a JSON object, and the lookups are then left unchanged.
    val created = JsonParser.parseString(vm.api.call("api/categories", ui.shop, "POST", mapOf("name" to name))).asJsonObject
    val current = lookups.value
    val categories = current["categories"].orEmpty() + created

    // A new map and list are assigned, not mutated, so observers of the state see the change.
    lookups.value = current + ("categories" to categories)
    return created
}
