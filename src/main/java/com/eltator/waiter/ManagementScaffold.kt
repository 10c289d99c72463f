/*
 * Lays out the management screen as a Material 3 Scaffold with a fixed background colour, a top
 * bar and a content area. Each block is built as a ManagementTopBar or ManagementContent object
 * from this class's fields and then invoked at once. The top bar and the content get the same
 * MutableState instances for module, search, filter, floor, date, paging, records, lookups, busy
 * and error. A change made in one area, such as a new page or module picked in the top bar,
 * therefore shows up in the other on the next recomposition. The class adds no state or logic of
 * its own.
 */
package com.eltator.waiter

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

import com.google.gson.JsonObject

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState and MutableIntState fields are live, shared holders. The plain lists, the
 * nullable selectedFloor, reportMaximum, menuPageSize and path are values fixed when this object
 * is built. To show new values for those, the caller must build a new ManagementScaffold. The top
 * bar gets only part of these fields, while the content gets most of them, including the dialog
 * and editor holders such as confirmation, editor, recipe and detail.
 */
internal class ManagementScaffold(
    private val module: MutableState<ManagementModule>,
    private val scope: CoroutineScope,
    private val drawer: DrawerState,
    private val vm: WaiterViewModel,
    private val path: String,
    private val ui: UiState,
    private val menuCategoryId: MutableState<String?>,
    private val selectedFilter: MutableState<String>,
    private val menuPage: MutableIntState,
    private val selectedBusinessDate: MutableState<LocalDate>,
    private val menuTotalCount: MutableIntState,
    private val selectedFloorId: MutableState<String?>,
    private val onService: () -> Unit,
    private val search: MutableState<String>,
    private val menuPageSize: Int,
    private val lookups: MutableState<Map<String, List<JsonObject>>>,
    private val records: MutableState<List<JsonObject>>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val gridState: LazyGridState,
    private val dateRecords: List<JsonObject>,
    private val floors: List<JsonObject>,
    private val selectedFloor: JsonObject?,
    private val floorRecords: List<JsonObject>,
    private val context: Context,
    private val visible: List<JsonObject>,
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val filters: List<String>,
    private val reportMaximum: Float,
    private val imageLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val report: MutableState<String>,
    private val printerSettings: MutableState<Boolean>,
    private val confirmation: MutableState<Confirmation?>,
    private val days: MutableState<String>,
    private val editor: MutableState<Editor?>,
    private val exportText: MutableState<String>,
    private val imageTarget: MutableState<JsonObject?>,
    private val recipe: MutableState<JsonObject?>,
    private val detail: MutableState<JsonObject?>,
) {

    // Every call builds new ManagementTopBar and ManagementContent objects, so those objects keep
    // nothing between recompositions. Any lasting state has to live in the holders passed down.
    @Composable
    operator fun invoke() {
        // The colour is packed as ARGB, and the leading FF makes it fully opaque. It is used only
        // as the Scaffold container colour, not passed to either child.
        val pageBackground = Color(0xFFF7F8FA)
        // The Scaffold gives the content lambda padding that makes room for the top bar.
        // Forwarding innerPadding to ManagementContent keeps the first rows of the grid from
        // sitting under the bar.
        Scaffold(
            containerColor = pageBackground,
            topBar = {
                ManagementTopBar(
                    module = this.module,
                    scope = this.scope,
                    drawer = this.drawer,
                    vm = this.vm,
                    path = this.path,
                    ui = this.ui,
                    menuCategoryId = this.menuCategoryId,
                    selectedFilter = this.selectedFilter,
                    menuPage = this.menuPage,
                    selectedBusinessDate = this.selectedBusinessDate,
                    menuTotalCount = this.menuTotalCount,
                    selectedFloorId = this.selectedFloorId,
                    onService = this.onService,
                    search = this.search,
                    menuPageSize = this.menuPageSize,
                    lookups = this.lookups,
                    records = this.records,
                    busy = this.busy,
                    error = this.error
                )()
            },
            content = { innerPadding ->
                ManagementContent(
                    module = this.module,
                    menuPage = this.menuPage,
                    gridState = this.gridState,
                    menuTotalCount = this.menuTotalCount,
                    dateRecords = this.dateRecords,
                    selectedBusinessDate = this.selectedBusinessDate,
                    selectedFilter = this.selectedFilter,
                    selectedFloorId = this.selectedFloorId,
                    floors = this.floors,
                    selectedFloor = this.selectedFloor,
                    floorRecords = this.floorRecords,
                    menuCategoryId = this.menuCategoryId,
                    scope = this.scope,
                    vm = this.vm,
                    ui = this.ui,
                    context = this.context,
                    visible = this.visible,
                    exportLauncher = this.exportLauncher,
                    filters = this.filters,
                    reportMaximum = this.reportMaximum,
                    imageLauncher = this.imageLauncher,
                    busy = this.busy,
                    error = this.error,
                    search = this.search,
                    menuPageSize = this.menuPageSize,
                    lookups = this.lookups,
                    records = this.records,
                    report = this.report,
                    printerSettings = this.printerSettings,
                    confirmation = this.confirmation,
                    days = this.days,
                    editor = this.editor,
                    exportText = this.exportText,
                    imageTarget = this.imageTarget,
                    recipe = this.recipe,
                    detail = this.detail
                )(innerPadding)
            }
        )
    }
}
