/*
 * Renders the management toolbar's action buttons inside a flow row. It works entirely through the
 * shared MutableState holders it receives, so each click only changes state that the caller reads.
 * Add buttons place an Editor in editor. Print builds a readable scope label and either runs the
 * menu print as a task or prints a business report directly. CSV writes the whole document into
 * exportText before starting the launcher, which receives only a file name.
 */
package com.eltator.waiter

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

// Action buttons (add, add floor, print, CSV export) of the management toolbar.
internal class ManagementActionsRow(
    private val module: MutableState<ManagementModule>,
    private val selectedFloorId: MutableState<String?>,
    private val floors: List<JsonObject>,
    private val selectedBusinessDate: MutableState<LocalDate>,
    private val menuCategoryId: MutableState<String?>,
    private val selectedFloor: JsonObject?,
    private val selectedFilter: MutableState<String>,
    private val scope: CoroutineScope,
    private val vm: WaiterViewModel,
    private val ui: UiState,
    private val context: Context,
    private val visible: List<JsonObject>,
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val editor: MutableState<Editor?>,
    private val busy: MutableState<Boolean>,
    private val report: MutableState<String>,
    private val days: MutableState<String>,
    private val lookups: MutableState<Map<String, List<JsonObject>>>,
    private val search: MutableState<String>,
    private val error: MutableState<String>,
    private val records: MutableState<List<JsonObject>>,
    private val exportText: MutableState<String>,
) {
    /**
     * Every button is disabled while busy is true, so no second action can start while a task is
     * running.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun FlowRowScope.Content() {
        // Singleton modules and modules without fields get no add button. For Tables the button
        // also stays disabled until a floor exists, because a new table's default floorId comes
        // from the floor list.
        if (module.value.fields.isNotEmpty() && !module.value.singleton) {
            FilledTonalButton(
                onClick = {
                    buildAddEditor(floors, module, selectedFloorId, editor)
                },
                enabled = !busy.value && (module.value.title != "Tables" || floors.isNotEmpty()),
            ) {
                // Any other module title is lowercased, so a "Menu" module shows "Add menu".
                Text(if (module.value.title == "Tables") "Add table" else "Add ${module.value.title.lowercase()}")
            }
        }
        if (module.value.title == "Tables") {
            // This editor always posts to "floors" with one name field, whatever the module's own
            // path is.
            OutlinedButton(
                onClick = { editor.value = Editor("Add floor", "floors", "POST", listOf(field("name", "Floor name"))) },
                enabled = !busy.value,
            ) { Text("Add floor") }
        }
        // Print is offered in every module but is disabled while records is empty.
        OutlinedButton(
            onClick = {
                runReportOrPrint(
                    context,
                    module,
                    selectedBusinessDate,
                    report,
                    days,
                    menuCategoryId,
                    lookups,
                    selectedFloor,
                    selectedFilter,
                    search,
                    vm,
                    ui,
                    scope,
                    busy,
                    error,
                    records,
                )
            },
            enabled = records.value.isNotEmpty() && !busy.value,
        ) { Text("Print") }
        // CSV export is shown only in the Reports module.
        if (module.value.title == "Reports") {
            OutlinedButton(
                onClick = {
                    exportCsv(exportLauncher, records, exportText, report)
                },
                enabled = records.value.isNotEmpty() && !busy.value,
            ) { Text("CSV") }
        }
    }

    /**
     * The parameters have the same names as the class fields and are passed those same values.
     */
    private fun buildAddEditor(
        floors: List<JsonObject>,
        module: MutableState<ManagementModule>,
        selectedFloorId: MutableState<String?>,
        editor: MutableState<Editor?>,
    ) {
        val defaults = JsonObject()
        // The default floorId is the selected floor, or else the first floor's id, parsed as an
        // Int. If neither exists or the id is not numeric, the value is null.
        if (module.value.title == "Tables") {
            defaults.addProperty(
                "floorId",
                (
                    selectedFloorId.value
                        ?: floors.firstOrNull()?.text("id")
                )?.toIntOrNull(),
            )
        }
        // Other modules get an empty defaults object. The editor posts to the module's own path.
        editor.value =
            Editor(
                if (module.value.title == "Tables") "Add table" else "Add ${module.value.title.lowercase()}",
                module.value.path,
                "POST",
                module.value.fields,
                defaults,
            )
    }

    private fun runReportOrPrint(
        context: Context,
        module: MutableState<ManagementModule>,
        selectedBusinessDate: MutableState<LocalDate>,
        report: MutableState<String>,
        days: MutableState<String>,
        menuCategoryId: MutableState<String?>,
        lookups: MutableState<Map<String, List<JsonObject>>>,
        selectedFloor: JsonObject?,
        selectedFilter: MutableState<String>,
        search: MutableState<String>,
        vm: WaiterViewModel,
        ui: UiState,
        scope: CoroutineScope,
        busy: MutableState<Boolean>,
        error: MutableState<String>,
        records: MutableState<List<JsonObject>>,
    ) {
        // Parts are joined with "  ·  ", or the label falls back to "All records". For example,
        // Reports with report "sales-summary", days "7" and filter "Open" yields "<report key> ·
        // Last 7 days  ·  Status: Open".
        val scopeLabel =
            buildList {
                if (module.value.title == "Dashboard") add("Date: ${selectedBusinessDate.value}")
                // The report key is found by reverse lookup in reportChoices. If no key matches
                // and the report has no day range, this part is blank and the filter below drops
                // it.
                if (module.value.title == "Reports") {
                    add(
                        "${reportChoices.entries.firstOrNull { it.value == report.value }?.key.orEmpty()}" +
                            if (report.value in listOf("sales-summary", "waiter-kpis")) " · Last ${days.value} days" else "",
                    )
                }
                if (module.value.title == "Menu" && menuCategoryId.value != null) {
                    // An unknown category still adds "Category: " with an empty name. That entry
                    // is not blank, so it stays in the label.
                    val category = (lookups.value["categories"] ?: emptyList()).firstOrNull { it.text("id") == menuCategoryId.value }
                    add("Category: ${category?.text("name") ?: ""}")
                }
                // selectedFloor is fixed when this row is built, so the label uses that snapshot
                // rather than live state.
                if (selectedFloor != null) add("Floor: ${selectedFloor.text("name")}")
                if (selectedFilter.value != "All") add("Status: ${selectedFilter.value}")
                if (search.value.isNotBlank()) add("Search: ${search.value}")
            }.filter { it.isNotBlank() }.joinToString("  ·  ").ifBlank { "All records" }
        // Menu printing goes through runTask, which takes busy, vm and error. Other modules
        // print directly on the click.
        if (module.value.title == "Menu") {
            // runTask receives busy and error, so the menu print is tied to the busy flag and its
            // failures land in error.
            runTask(scope, busy, vm, error) {
                printReport(
                    vm,
                    ui,
                    context,
                    scopeLabel,
                    menuCategoryId,
                    selectedFilter,
                    search,
                    module,
                    lookups,
                    report,
                )
            }
        } else {
            // Dashboard and Settings print every entry in records. All other modules print the
            // visible list supplied by the caller.
            printBusinessReport(
                context,
                businessReportFor(
                    module.value.title,
                    if (module.value.title in listOf("Dashboard", "Settings")) records.value else visible,
                    lookups.value,
                    report.value,
                    scopeLabel,
                ),
            )
        }
    }

    private fun exportCsv(
        exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
        records: MutableState<List<JsonObject>>,
        exportText: MutableState<String>,
        report: MutableState<String>,
    ) {
        // The header is the union of keys across all rows, in first-seen order, so rows with
        // different fields still line up in the same columns.
        val keys = records.value.flatMap { it.keySet() }.distinct()
        // Each cell is quoted, the header uses label() names, and lines end with CRLF.
        exportText.value =
            listOf(keys.joinToString(",") { key -> key.label().csvCell() }).plus(
                records.value.map { row -> keys.joinToString(",") { key -> row.text(key).csvCell() } },
            ).joinToString("\r\n")
        // The suggested file name embeds report.value, so the report "waiter-kpis" ends in
        // "-waiter-kpis.csv".
        exportLauncher.launch("versa-${report.value}.csv")
    }

    /**
     * Inner quotes are doubled before the value is wrapped in quotes, so a"b becomes "a""b".
     */
    private fun String.csvCell(): String = "\"" + replace("\"", "\"\"") + "\""
}
