/*
 * Renders the body of the management screen for the currently selected ManagementModule: a
 * progress bar, an error banner and a search field stacked above one lazy grid. The class holds
 * the caller's data lists and state holders, and invoke hands them on, through a remembered
 * content lambda, to managementGrid. That method picks which full-width rows to emit from the
 * module's title string, then adds one cell per visible record. The child composables receive the
 * same MutableState holders, so a change made in one, such as the menu page or the selected
 * filter, is seen by the others on the next composition.
 */
package com.eltator.waiter

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

/**
 * Every field is a reference supplied by the caller and the class keeps no state of its own.
 * Selections, paging, dialogs and loading flags live only in the caller's holders, and the plain
 * lists hold whatever values they had when this instance was built.
 */
internal class ManagementScreenContent(
    private val moduleState: MutableState<ManagementModule>,
    private val menuPageState: MutableIntState,
    private val gridState: LazyGridState,
    private val menuTotalCountState: MutableIntState,
    private val dateRecords: List<JsonObject>,
    private val selectedBusinessDateState: MutableState<LocalDate>,
    private val selectedFilterState: MutableState<String>,
    private val selectedFloorIdState: MutableState<String?>,
    private val floors: List<JsonObject>,
    private val selectedFloor: JsonObject?,
    private val floorRecords: List<JsonObject>,
    private val menuCategoryIdState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val vm: WaiterViewModel,
    private val uiState: UiState,
    private val context: Context,
    private val visible: List<JsonObject>,
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val filters: List<String>,
    private val reportMaximum: Float,
    private val imageLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val searchState: MutableState<String>,
    private val menuPageSize: Int,
    private val lookupsState: MutableState<Map<String, List<JsonObject>>>,
    private val recordsState: MutableState<List<JsonObject>>,
    private val reportState: MutableState<String>,
    private val printerSettingsState: MutableState<Boolean>,
    private val confirmationState: MutableState<Confirmation?>,
    private val daysState: MutableState<String>,
    private val editorState: MutableState<Editor?>,
    private val exportTextState: MutableState<String>,
    private val imageTargetState: MutableState<JsonObject?>,
    private val recipeState: MutableState<JsonObject?>,
    private val detailState: MutableState<JsonObject?>
) {
    // The caller's padding is applied to the whole column. The banner, bar and search field sit
    // outside the grid, so they stay in place while the grid scrolls.
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The column places its rows at the top and start, so the header rows appear in the order
        // they are emitted here, with the grid last.
        Column(
            modifier = Modifier.padding(padding).fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The bar depends only on the busy flag, so it also shows over records that are
            // already loaded.
            if (busyState.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            // A message made only of whitespace counts as no error, so the banner is hidden for
            // it.
            if (errorState.value.isNotBlank()) Surface(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.errorContainer
            ) { ErrorMessage(errorState) }
            // The field is hidden for singleton modules and for the Dashboard, even when the
            // Dashboard is not a singleton. Titles are matched as exact strings, so a title such
            // as "dashboard" would still get a field.
            if (!moduleState.value.singleton && moduleState.value.title != "Dashboard") OutlinedTextField(
                value = searchState.value,
                // Searching the menu restarts paging at the first page.
                onValueChange = remember(moduleState, menuPageState) { { value: String ->
                    searchState.value = value
                    // Only the exact title "Menu" resets paging, and only the page number changes;
                    // the category and filter keep their values.
                    if (moduleState.value.title == "Menu") menuPageState.intValue = 1
                } },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = { SearchPlaceholder(moduleState) },
                leadingIcon = { SearchLeadingIcon() },
                trailingIcon = { SearchTrailingIcon(moduleState, menuPageState, searchState) },
                singleLine = true,
                shape = RoundedCornerShape(14.dp)
            )
            // The grid content lambda is cached and rebuilt only when one of these keys changes.
            // Holders not listed here, and menuPageSize, are captured as the objects passed to
            // this instance, and the lambda reads their values each time it runs.
            val content = remember(
                dateRecords,
                selectedFloor,
                floors,
                floorRecords,
                moduleState,
                menuTotalCountState,
                selectedBusinessDateState,
                selectedFilterState,
                selectedFloorIdState,
                menuPageState,
                menuCategoryIdState,
                scope,
                vm,
                uiState,
                context,
                visible,
                exportLauncher,
                filters,
                reportMaximum,
                imageLauncher
            ) {
                { lazyGridScope: LazyGridScope ->
                    lazyGridScope.managementGrid(
                        dateRecords,
                        selectedFloor,
                        floors,
                        floorRecords,
                        menuPageSize,
                        moduleState,
                        menuTotalCountState,
                        selectedBusinessDateState,
                        selectedFilterState,
                        selectedFloorIdState,
                        menuPageState,
                        menuCategoryIdState,
                        scope,
                        vm,
                        uiState,
                        context,
                        visible,
                        exportLauncher,
                        filters,
                        reportMaximum,
                        imageLauncher,
                        busyState,
                        errorState,
                        searchState,
                        lookupsState,
                        recordsState,
                        reportState,
                        printerSettingsState,
                        confirmationState,
                        daysState,
                        editorState,
                        exportTextState,
                        imageTargetState,
                        recipeState,
                        detailState
                    )
                }
            }
            // Scroll position lives in the caller's gridState. Menu cards use as many columns of at
            // least 140dp as fit. For example, a 600dp width minus 32dp of content padding leaves
            // 568dp, and (568 + 12) / (140 + 12) rounds down to 3 columns. Every other module uses a
            // single column.
            LazyVerticalGrid(
                columns = if (moduleState.value.title == "Menu") GridCells.Adaptive(140.dp) else GridCells.Fixed(1),
                state = gridState,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                content = content
            )
        }
    }

    // Its parameters shadow the class fields of the same names, so what invoke passes in is what
    // is read here. Rows are emitted in a fixed order: summary, date filter, the module's own
    // card, actions, filter chips, a loading or empty message, record cards, then menu paging.
    // Each condition tests moduleState's title at the moment the grid content runs.
    @OptIn(ExperimentalLayoutApi::class)
    private fun LazyGridScope.managementGrid(
        dateRecords: List<JsonObject>,
        selectedFloor: JsonObject?,
        floors: List<JsonObject>,
        floorRecords: List<JsonObject>,
        menuPageSize: Int,
        moduleState: MutableState<ManagementModule>,
        menuTotalCountState: MutableIntState,
        selectedBusinessDateState: MutableState<LocalDate>,
        selectedFilterState: MutableState<String>,
        selectedFloorIdState: MutableState<String?>,
        menuPageState: MutableIntState,
        menuCategoryIdState: MutableState<String?>,
        scope: CoroutineScope,
        vm: WaiterViewModel,
        uiState: UiState,
        context: Context,
        visible: List<JsonObject>,
        exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
        filters: List<String>,
        reportMaximum: Float,
        imageLauncher: ManagedActivityResultLauncher<String, Uri?>,
        busyState: MutableState<Boolean>,
        errorState: MutableState<String>,
        searchState: MutableState<String>,
        lookupsState: MutableState<Map<String, List<JsonObject>>>,
        recordsState: MutableState<List<JsonObject>>,
        reportState: MutableState<String>,
        printerSettingsState: MutableState<Boolean>,
        confirmationState: MutableState<Confirmation?>,
        daysState: MutableState<String>,
        editorState: MutableState<Editor?>,
        exportTextState: MutableState<String>,
        imageTargetState: MutableState<JsonObject?>,
        recipeState: MutableState<JsonObject?>,
        detailState: MutableState<JsonObject?>
    ) {
        // Every row except the record cards spans the full grid width.
        when (moduleState.value.title == "Dashboard") {
            // Any module except the Dashboard opens with the summary row.
            false -> {
                // The summary row receives the records, lookups, report and menu count holders.
                item(span = { GridItemSpan(maxLineSpan) }) { ModuleSummary(dateRecords, moduleState, lookupsState, busyState, recordsState, menuTotalCountState, reportState) }
            }
            // The Dashboard gets no summary row, so its first row is the date filter below.
            true -> {}
        }
        // Only these three titles show the business-date filter. For the Orders module the order
        // is summary row, then date filter.
        if (listOf("Dashboard", "Orders", "Expenses").contains(moduleState.value.title)) item(span = { GridItemSpan(maxLineSpan) }) { BusinessDateFilterItem(selectedBusinessDateState, selectedFilterState, busyState)(this) }
        // The printer settings card appears only for Settings and receives only the flag holder.
        if (moduleState.value.title == "Settings") item(span = { GridItemSpan(maxLineSpan) }) { PrinterSettingsCard(printerSettingsState)(this) }
        // The floor selector appears only for Tables, and it receives the confirmation holder
        // together with the floor lists.
        if (moduleState.value.title == "Tables") item(span = { GridItemSpan(maxLineSpan) }) { FloorsItemContent(selectedFloorIdState, selectedFilterState, floors, selectedFloor, floorRecords, recordsState, busyState, confirmationState).Content(this) }
        // The category selector appears only for Menu, and it receives the page holder along with
        // the category holder.
        if (moduleState.value.title == "Menu") item(span = { GridItemSpan(maxLineSpan) }) { MenuCategorySelector(menuCategoryIdState, menuPageState, lookupsState) }
        // The Reports module shows its report row even when there are no records, but shows the
        // chart row only when at least one record is loaded.
        if (moduleState.value.title == "Reports") {
            item(span = { GridItemSpan(maxLineSpan) }) { with(ManagementScreenReportItem(reportState, busyState, daysState)) { invoke() } }
            if (recordsState.value.isNotEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { with(ManagementScreenChartItem(reportState, recordsState)) { invoke() } }
        }
        // Every module gets the actions row. FlowRow wraps the actions onto further lines with 8dp
        // gaps when they don't fit the width.
        item(span = { GridItemSpan(maxLineSpan) }) { FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { with(ManagementActionsRow(moduleState, selectedFloorIdState, floors, selectedBusinessDateState, menuCategoryIdState, selectedFloor, selectedFilterState, scope, vm, uiState, context, visible, exportLauncher, editorState, busyState, reportState, daysState, lookupsState, searchState, errorState, recordsState, exportTextState)) { Content() } } }
        // A single filter offers no choice, so chips are shown only when there are two or more.
        if (filters.size > 1) item(span = { GridItemSpan(maxLineSpan) }) { FilterChips(filters, selectedFilterState, moduleState, menuPageState) }
        // The loading message appears only while busy with no records loaded. A reload over
        // existing records keeps the cards and shows only the top progress bar.
        if (busyState.value && recordsState.value.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { LoadingMessage(moduleState) }
        // The two empty messages exclude each other, and neither shows while busy, so neither can
        // appear with the loading message. For example, Tables with a floor selected, no floor
        // records and an empty visible list shows only the floor message.
        if (moduleState.value.title == "Tables" && selectedFloor != null && floorRecords.isEmpty() && !busyState.value) item(span = { GridItemSpan(maxLineSpan) }) { EmptyFloorMessage(selectedFloor) }
        else if (visible.isEmpty() && !busyState.value) item(span = { GridItemSpan(maxLineSpan) }) { EmptyRecordsMessage(selectedFilterState, selectedBusinessDateState, menuCategoryIdState, menuPageState, moduleState, searchState) }
        // These cells take no span, so Menu cards fill the adaptive columns while other modules
        // get one per row. Each cell receives the whole visible list and its own index.
        items(visible.size) { index ->
            ManagementGridItem(visible, scope, vm, exportLauncher, selectedBusinessDateState, context, reportMaximum, moduleState, busyState, lookupsState, exportTextState, errorState, reportState, recordsState, imageLauncher, editorState, imageTargetState, recipeState, confirmationState, detailState)(this, index)
        }
        // Paging controls appear only for Menu when the total exceeds one page. With a page size
        // of 20, a total of 45 shows them, and a total of 20 does not.
        if (moduleState.value.title == "Menu" && menuTotalCountState.intValue > menuPageSize) item(span = { GridItemSpan(maxLineSpan) }) { MenuPageControls(menuPageSize, menuTotalCountState, menuPageState, busyState)(this) }
    }
}
