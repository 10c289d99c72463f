/*
 * Loads a management module's rows from the shop API, and runs background actions such as image
 * uploads behind a busy flag. The small helpers read or write Compose state holders, so the tasks
 * receive the holders themselves and always see current values. reload fetches api/<section>,
 * handles a Menu fallback and Dashboard date checks, then publishes rows and updates totals,
 * paging and lookup caches. onImagePicked sends uploadImage through runTask, which sets the busy
 * flag before launching; uploadImage saves the record and then calls reload.
 */
package com.eltator.waiter

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * These helpers read the holder's value when called, not when the task started, so a suspended
 * task sees edits made in the meantime.
 */
internal fun currentModule(state: MutableState<ManagementModule>) = state.value

internal fun readText7(state: MutableState<String>) = state.value

internal fun readText10(state: MutableState<String>) = state.value

internal fun currentRows(state: MutableState<List<JsonObject>>) = state.value

internal fun currentData(state: MutableState<Map<String, List<JsonObject>>>) = state.value

internal fun currentFlag(state: MutableState<Boolean>) = state.value

/**
 * Writes straight to the holder, which triggers recomposition of anything reading it.
 */
internal fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readText22(state: MutableState<String>) = state.value

internal fun searchQuery(state: MutableState<String>) = state.value

internal fun currentPage(state: MutableIntState) = state.intValue

internal fun selectedCategory(state: MutableState<String?>) = state.value

internal fun currentTotal(state: MutableIntState) = state.intValue

internal fun availabilityFilter(state: MutableState<String>) = state.value

internal fun currentDate(state: MutableState<LocalDate>) = state.value

internal fun selectedId(state: MutableState<String?>) = state.value

internal fun currentEditor(state: MutableState<Editor?>) = state.value

private fun currentConfirmation(state: MutableState<Confirmation?>) = state.value

private fun readObject52(state: MutableState<JsonObject?>) = state.value

private fun readObject55(state: MutableState<JsonObject?>) = state.value

internal fun readText58(state: MutableState<String>) = state.value

internal fun readText61(state: MutableState<String>) = state.value

internal fun readText64(state: MutableState<String>) = state.value

internal fun readText67(state: MutableState<String>) = state.value

internal fun readText71(state: MutableState<String>) = state.value

internal fun readObject74(state: MutableState<JsonObject?>) = state.value

private fun readFlag77(state: MutableState<Boolean>) = state.value

internal fun setFlag78(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun currentPrintDocument(state: MutableState<RestaurantPrintDocument?>) = state.value

private fun readText83(state: MutableState<String>) = state.value

private fun readObject91(state: MutableState<JsonObject?>) = state.value

internal suspend fun reload(
    model: WaiterViewModel,
    section: String,
    ui: UiState,
    moduleState: MutableState<ManagementModule>,
    category: MutableState<String?>,
    availability: MutableState<String>,
    query: MutableState<String>,
    pageSize: Int,
    pageIndex: MutableIntState,
    summaryDate: MutableState<LocalDate>,
    totalRows: MutableIntState,
    lookups: MutableState<Map<String, List<JsonObject>>>,
    selectedFloorId: MutableState<String?>,
    rowState: MutableState<List<JsonObject>>
) {
    // Only the Menu module falls back, and only on a 404. Every other API error, and any error
    // from the fallback call, goes to the caller.
    val payload = try {
        JsonParser.parseString(model.api.call("api/$section", ui.shop))
    } catch (error: ApiException) {
        if (currentModule(moduleState).title != "Menu" || error.status != 404) throw error
        // Without the menu endpoint, filter, sort and page all menu items here
        val source = rows(
            JsonParser.parseString(model.api.call("api/menuitems", ui.shop))
        )
        // An item passes when all three tests hold. A null category or the "All" filter skips its
        // test. Otherwise isAvailable must read "true" for Available, or "false" for anything
        // else. The trimmed query is matched case-insensitively against name, description and
        // barcode. Results are sorted by categoryName, then name.
        val filtered = source.filter { item ->
            (selectedCategory(category) == null || text(item, "categoryId") == selectedCategory(category)) &&
                (availabilityFilter(availability) == "All" || text(item, "isAvailable") == (availabilityFilter(availability) == "Available").toString()) &&
                (searchQuery(query).isBlank() || listOf(text(item, "name"), text(item, "description"), text(item, "barcode")).any { it.contains(searchQuery(query).trim(), true) })
        }.sortedWith(compareBy<JsonObject> { text(it, "categoryName") }.thenBy { text(it, "name") })
        JsonObject().apply {
            addProperty("totalCount", filtered.size)
            // Pages are 1-based: with page 3 and pageSize 20, the first 40 items are dropped and
            // the next 20 kept. totalCount is the full filtered count, so the envelope matches the
            // shape the Menu branch below reads.
            add("items", filtered.drop((currentPage(pageIndex) - 1) * pageSize).take(pageSize).fold(JsonArray()) { array, item -> array.add(item); array })
        }
    }.let { raw ->
        if (currentModule(moduleState).title == "Dashboard") {
            val snapshot = raw.asJsonObject
            // A Dashboard snapshot must be for the selected date. If the server returns a
            // different summaryDate, the load fails with this message instead of showing the wrong
            // day.
            if (text(snapshot, "summaryDate") != currentDate(summaryDate).toString()) {
                throw IllegalStateException("Update the API to view daily dashboard history.")
            }
        }
        raw
    }
    val loaded = if (currentModule(moduleState).title == "Menu") {
        val envelope = payload.asJsonObject
        // A missing totalCount sets the total to 0, and a missing items array yields no rows.
        setTotal(totalRows, envelope.get("totalCount")?.asInt ?: 0)
        envelope.getAsJsonArray("items")?.map { it.asJsonObject }.orEmpty()
    } else {
        rows(payload)
    }
    if (currentModule(moduleState).title == "Tables") {
        // Floors are fetched again on every Tables reload. Both floors and tables go into lookups,
        // and a selected floor that no longer exists is cleared.
        val floorPayload = rows(JsonParser.parseString(model.api.call("api/floors", ui.shop)))
        setData(lookups, lookups.value + ("floors" to floorPayload) + ("tables" to loaded))
        val selected = selectedFloorId.value
        if (selected != null && floorPayload.none { text(it, "id") == selected }) setSelectedId(selectedFloorId, null)
    }
    // For past dates, the live occupancy counts are removed from each row in place, so they are
    // not shown as history.
    if (currentModule(moduleState).title == "Dashboard" && currentDate(summaryDate) != LocalDate.now()) {
        loaded.forEach { row -> listOf("availableTables", "occupiedTables", "totalTables", "totalActiveOrders").forEach { key -> row.remove(key) } }
    }
    rowState.value = loaded
    // Handles a page that has become empty while items still exist, for example after deleting the
    // only item on the last page. It steps back one page but fetches nothing itself.
    if (currentModule(moduleState).title == "Menu" && currentRows(rowState).isEmpty() && totalRows.intValue > 0 && currentPage(pageIndex) > 1) {
        setPage(pageIndex, currentPage(pageIndex) - 1)
    }
    // Inventory rows are always cached in lookups under the module path. Other non-Menu modules
    // refresh only a cache entry that already exists.
    if (currentModule(moduleState).title == "Inventory" || (currentModule(moduleState).title != "Menu" && currentData(lookups).containsKey(currentModule(moduleState).path))) {
        setData(lookups, lookups.value + (currentModule(moduleState).path to currentRows(rowState)))
    }
}

internal fun onImagePicked(
    scope: CoroutineScope,
    itemState: MutableState<JsonObject?>,
    moduleState: MutableState<ManagementModule>,
    error: MutableState<String>,
    context: Context,
    model: WaiterViewModel,
    ui: UiState,
    category: MutableState<String?>,
    availability: MutableState<String>,
    section: String,
    query: MutableState<String>,
    busy: MutableState<Boolean>,
    summaryDate: MutableState<LocalDate>,
    pageSize: Int,
    pageIndex: MutableIntState,
    lookups: MutableState<Map<String, List<JsonObject>>>,
    totalRows: MutableIntState,
    rowState: MutableState<List<JsonObject>>,
    selectedFloorId: MutableState<String?>,
    editorState: MutableState<Editor?>,
    confirmation: MutableState<Confirmation?>,
    uri: Uri?
) {
    // itemState holds the record chosen for the new image. A null uri, such as a cancelled pick,
    // or no chosen record does nothing.
    val current = itemState.value
    if (uri != null && current != null) {
        runTask(scope, busy, model, error) {
            uploadImage(context, uri, model, ui, current, moduleState, category, availability, section, query, busy, summaryDate, pageSize, pageIndex, lookups, totalRows, rowState, selectedFloorId, editorState, confirmation, itemState)
        }
    }
}

internal fun runTask(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    model: WaiterViewModel,
    messageState: MutableState<String>,
    task: suspend () -> Unit
) {
    // Setting busy before launching means a second call arriving before the coroutine starts also
    // returns here. No second task is queued.
    if (currentFlag(busyState)) return
    setFlag(busyState, true)
    scope.launch {
        runManagementAction(task, model, messageState, busyState)
    }
}

/**
 * Uploads the picked photo, stores its address on the record (logoUrl for the singleton Settings,
 * imageUrl otherwise), saves the record with PUT and reloads the module. On failure the record
 * keeps its old image and the caller shows the message.
 */
internal suspend fun uploadImage(
    context: Context,
    uri: Uri,
    model: WaiterViewModel,
    ui: UiState,
    current: JsonObject,
    moduleState: MutableState<ManagementModule>,
    category: MutableState<String?>,
    availability: MutableState<String>,
    section: String,
    query: MutableState<String>,
    busy: MutableState<Boolean>,
    summaryDate: MutableState<LocalDate>,
    pageSize: Int,
    pageIndex: MutableIntState,
    lookups: MutableState<Map<String, List<JsonObject>>>,
    totalRows: MutableIntState,
    rowState: MutableState<List<JsonObject>>,
    selectedFloorId: MutableState<String?>,
    editorState: MutableState<Editor?>,
    confirmation: MutableState<Confirmation?>,
    itemState: MutableState<JsonObject?>
) {
    // The file is read on the IO dispatcher. A null stream from the resolver fails with this
    // message, and an unknown MIME type is sent as an empty string.
    val bytes = withContext(Dispatchers.IO) { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }
        ?: throw IllegalStateException("Cannot read image.")
    val url = model.api.uploadImage(ui.shop, bytes, context.contentResolver.getType(uri).orEmpty())
    val module = currentModule(moduleState)
    // A deep copy is edited, so the shown record only changes through the reload after a
    // successful save.
    val body = current.deepCopy().apply { addProperty(if (module.singleton) "logoUrl" else "imageUrl", url) }
    // A singleton record is saved to the module path itself; any other record is saved to path/id.
    model.api.call("api/${if (module.singleton) module.path else "${module.path}/${text(current, "id")}"}", ui.shop, "PUT", body)
    // Clears the chosen record once the save succeeds and before the reload. If any earlier step
    // throws, it stays set.
    itemState.value = null
    reload(model, section, ui, moduleState, category, availability, query, pageSize, pageIndex, summaryDate, totalRows, lookups, selectedFloorId, rowState)
}
