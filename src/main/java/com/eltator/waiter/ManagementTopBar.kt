package com.eltator.waiter

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The management top bar: the drawer button, the current module's name, the notification bell
 * (shown to cashier-capable staff only) and the way back to table service. An approval from the
 * bell changes orders and tables, so it reloads the current module with the same holders the
 * content reads.
 */
internal class ManagementTopBar(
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
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        TopAppBar(
            title = { Text(moduleLabel(module.value)) },
            navigationIcon = {
                // The modules cannot be switched while a request is running.
                IconButton(onClick = { scope.launch { drawer.open() } }, enabled = !busy.value) {
                    Icon(Icons.Default.Menu, contentDescription = "Open management modules")
                }
            },
            actions = {
                NotificationBell(vm, ui, enabled = !busy.value) {
                    runTask(scope, busy, vm, error) {
                        reload(vm, path, ui, module, menuCategoryId, selectedFilter, search, menuPageSize, menuPage, selectedBusinessDate, menuTotalCount, lookups, selectedFloorId, records)
                    }
                }
                TextButton(onClick = onService) { Text("Service") }
            }
        )
    }
}
