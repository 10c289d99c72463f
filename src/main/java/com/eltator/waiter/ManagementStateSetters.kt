/*
 * Wraps each assignment to a Compose state holder in its own function and forwards composable
 * calls unchanged to the screen's composables, plus a helper that throws any throwable unwrapped.
 * Each setter takes the holder and the new value and only assigns it. reload in the tasks file
 * publishes what it loads through setData, setTotal, setPage and setSelectedId. No setter checks
 * or copies its argument, so the holder ends up holding the exact object passed in.
 */
package com.eltator.waiter

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.LocalDate

// Setters for the remembered state values used by the screen's composables.

fun setData(state: MutableState<Map<String, List<JsonObject>>>, map: Map<String, List<JsonObject>>) {
    // The map is replaced whole rather than edited. Compose state only sees assignments to value,
    // so changes made inside the current map would not recompose its readers.
    state.value = map
}

/**
 * Each String setter below stores the string unchanged, blank text included. Nothing is trimmed
 * here, so trimming is left to readers such as reload, which trims the search query before
 * matching.
 */
fun managementScreenLambda23(state: MutableState<String>, s: String) {
    state.value = s
}

fun managementScreenLambda26(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * No lower bound is enforced here, so callers keep the page at 1 or above. reload steps back only
 * from a page above 1, and the Previous button is enabled only above page 1.
 */
fun setPage(state: MutableIntState, i: Int) {
    // intValue holds the number as a primitive int, so no boxed Integer is created on each update.
    state.intValue = i
}

fun managementScreenLambda32(state: MutableState<String>, s: String) {
    state.value = s
}

/**
 * reload sets this from the response's totalCount, or 0 when that is missing. MenuPageControls
 * divides it by the page size, so a total of 0 gives 0 pages and leaves Next disabled.
 */
internal fun setTotal(state: MutableIntState, i: Int) {
    state.intValue = i
}

fun managementScreenLambda38(state: MutableState<String>, s: String) {
    state.value = s
}

fun managementScreenLambda41(state: MutableState<LocalDate>, date: LocalDate) {
    state.value = date
}

/**
 * Takes null to clear the selection. reload passes null when the chosen floor id is absent from
 * the freshly loaded floors.
 */
fun setSelectedId(state: MutableState<String?>, s: String?) {
    state.value = s
}

/**
 * Stores the Editor object itself. The holder's type is non-null, so this setter cannot clear an
 * editor.
 */
fun managementScreenLambda47(state: MutableState<Editor>, editor: Editor) {
    state.value = editor
}

fun managementScreenLambda50(state: MutableState<Confirmation>, confirmation: Confirmation) {
    state.value = confirmation
}

fun managementScreenLambda53(state: MutableState<JsonObject>, json: JsonObject) {
    // The same rule holds for JsonObject. Edits made in place to the object already held are not
    // observed, and only assigning value notifies readers.
    state.value = json
}

fun managementScreenLambda56(state: MutableState<JsonObject>, json: JsonObject) {
    state.value = json
}

fun managementScreenLambda59(state: MutableState<String>, s: String) {
    state.value = s
}

fun managementScreenLambda62(state: MutableState<String>, s: String) {
    state.value = s
}

fun managementScreenLambda65(state: MutableState<String>, s: String) {
    state.value = s
}

fun managementScreenLambda68(state: MutableState<String>, s: String) {
    state.value = s
}

fun managementScreenLambda72(state: MutableState<String>, s: String) {
    state.value = s
}

fun managementScreenLambda75(state: MutableState<JsonObject>, json: JsonObject) {
    state.value = json
}

/**
 * The holder takes the given print document as is, and its non-null type means the document cannot
 * be cleared through this setter.
 */
fun managementScreenLambda81(state: MutableState<RestaurantPrintDocument>, document: RestaurantPrintDocument) {
    state.value = document
}

fun managementScreenLambda84(state: MutableState<String>, s: String) {
    state.value = s
}

fun managementScreenLambda92(state: MutableState<JsonObject>, json: JsonObject) {
    state.value = json
}

fun recordEditorLambda193(state: MutableState<String>, s: String) {
    state.value = s
}

fun recordEditorLambda202(state: MutableState<String>, s: String) {
    state.value = s
}

fun recordEditorLambda208(state: MutableState<String>, s: String) {
    state.value = s
}

fun inventorySuggestionFieldLambda228(state: MutableState<String>, s: String) {
    state.value = s
}

fun recipeEditorLambda245(state: MutableState<Editor>, editor: Editor) {
    state.value = editor
}

/**
 * Each private composable below passes its arguments straight through, in the same order, to the
 * composable it calls, and adds no state or layout of its own.
 */
@Composable
private fun businessDateFilterLambda164(
    date: LocalDate,
    enabled: Boolean,
    onDateSelected: (LocalDate) -> Unit,
) {
    BusinessDateFilter(date, enabled, onDateSelected)
}

@Composable
private fun dashboardComplexItemExpandedLambda275(json: JsonObject) {
    DashboardComplexItemExpanded(json)
}

@Composable
private fun dashboardComplexItemViewLambda274(json: JsonObject) {
    DashboardComplexItemView(json)
}

@Composable
private fun dashboardMetricGroupLambda265(title: String, keys: List<String>, values: Map<String, String>, accent: Color) {
    DashboardMetricGroup(title, keys, values, accent)
}

@Composable
private fun dashboardViewLambda263(
    summary: JsonObject,
    selectedDate: LocalDate,
    enabled: Boolean,
    onExport: () -> Unit,
    onPdf: () -> Unit,
) {
    DashboardView(summary, selectedDate, enabled, onExport, onPdf)
}

@Composable
private fun inventoryItemActionsLambda182(
    locked: Boolean,
    lowStock: Boolean,
    onEdit: () -> Unit,
    onAdjust: () -> Unit,
    onDelete: () -> Unit,
) {
    InventoryItemActions(locked, lowStock, onEdit, onAdjust, onDelete)
}

@Composable
private fun inventorySuggestionFieldLambda239(
    label: String,
    selectedId: String,
    items: List<JsonObject>,
    enabled: Boolean,
    onIdChange: (String) -> Unit,
) {
    InventorySuggestionField(label, selectedId, items, enabled, onIdChange)
}

/**
 * This wrapper and managementScreenLambda152 make the identical ManagementScreen call with the
 * same three arguments.
 */
@Composable
private fun managementScreenLambda0(model: WaiterViewModel, state: UiState, onBack: () -> Unit) {
    ManagementScreen(model, state, onBack)
}

@Composable
private fun managementScreenLambda152(model: WaiterViewModel, state: UiState, onBack: () -> Unit) {
    ManagementScreen(model, state, onBack)
}

@Composable
private fun menuItemActionsLambda173(
    busy: Boolean,
    deletable: Boolean,
    onEdit: () -> Unit,
    onPickImage: () -> Unit,
    onRecipe: () -> Unit,
    onDelete: () -> Unit,
) {
    MenuItemActions(busy, deletable, onEdit, onPickImage, onRecipe, onDelete)
}

@Composable
private fun premiumMetricCardLambda266(key: String, value: String, accent: Color, modifier: Modifier) {
    PremiumMetricCard(key, value, accent, modifier)
}

@Composable
private fun recipeEditorLambda252(
    menuItem: JsonObject,
    inventory: List<JsonObject>,
    canEdit: Boolean,
    error: String,
    onDismiss: () -> Unit,
    onSave: (JsonArray) -> Unit,
) {
    RecipeEditor(menuItem, inventory, canEdit, error, onDismiss, onSave)
}

@Composable
private fun recordEditorLambda224(
    editor: Editor,
    lookups: Map<String, List<JsonObject>>,
    busy: Boolean,
    error: String,
    onDismiss: () -> Unit,
    onLookup: suspend (String) -> JsonObject,
    onFind: suspend (String) -> JsonObject,
    onUploadImage: suspend (ByteArray, String) -> String,
    onImportImage: suspend (String) -> String,
    onSave: (JsonObject) -> Unit,
) {
    // Only onSave is passed by name. Every earlier argument binds by position, so their order here
    // must match RecordEditor's parameter order.
    RecordEditor(editor, lookups, busy, error, onDismiss, onLookup, onFind, onUploadImage, onImportImage, onSave = onSave)
}

// Rethrows any throwable without declaring it.
private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
    // T is erased to its bound Throwable, so this cast is unchecked and cannot fail. The same
    // throwable object propagates unwrapped, whatever its type.
    throw thrown as T
}
