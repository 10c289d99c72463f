/*
 * Builds the management screen's navigation drawer: a header with the signed-in staff member's
 * name and role, a scrollable list with one entry per module, and a logout button at the bottom.
 * Choosing an entry writes the shared state passed in by the caller, which decides what the screen
 * shows next, and then closes the drawer through the given coroutine scope. The logout button
 * passes its click straight to the view model.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DrawerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Highlights the module equal to moduleState.value.
 */
@Composable
internal fun ManagementDrawerContent(
    modules: List<ManagementModule>,
    moduleState: MutableState<ManagementModule>,
    menuPageState: MutableIntState,
    menuCategoryIdState: MutableState<String?>,
    scope: CoroutineScope,
    drawerState: DrawerState,
    vm: WaiterViewModel,
    user: Staff,
    busyState: MutableState<Boolean>,
    recordsState: MutableState<List<JsonObject>>,
    detailState: MutableState<JsonObject?>,
    searchState: MutableState<String>
) {
    // The sheet is capped at 320 dp wide, and it can be narrower than that on small screens.
    ModalDrawerSheet(
        modifier = Modifier.widthIn(max = 320.dp)
    ) {
        // The header shows a fixed title above the given Staff's fullName and role.
        Column(modifier = Modifier.padding(24.dp)) {
            Text(text = "VERSA", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineSmall)
            Text(text = user.fullName, style = MaterialTheme.typography.titleMedium)
            Text(text = user.role, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        
        HorizontalDivider()
        
        // ModalDrawerSheet lays out its children in a column, so weight(1f) gives the list all the
        // height left after the header and divider. This keeps the logout button at the bottom,
        // and a long module list scrolls instead of pushing the button off screen.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(12.dp)
        ) {
            // Choosing a module resets the menu page to 1 and clears the category id, the search and
            // an open detail, so the new module never opens on a page, category or search left over
            // from the previous one. The drawer is closed in a launched coroutine because
            // DrawerState.close suspends until its animation ends.
            items(modules) { module ->
                NavigationDrawerItem(
                    label = { Text(moduleLabel(module)) },
                    selected = moduleState.value == module,
                    onClick = { 
                        moduleState.value = module
                        menuPageState.intValue = 1
                        menuCategoryIdState.value = null
                        searchState.value = ""
                        detailState.value = null
                        scope.launch { drawerState.close() }
                    },
                    icon = { moduleIcon(module) },
                    modifier = Modifier.padding(vertical = 2.dp)
                )
            }
        }
        
        // The method reference calls vm.logout on each click; this handler leaves the drawer open
        // and resets none of the passed-in states.
        TextButton(
            onClick = vm::logout,
            modifier = Modifier.padding(16.dp)
        ) {
            // Kotlin's uppercase() follows locale-invariant rules, so the label is uppercased the
            // same way whatever the device locale.
            Text(
                stringResource(R.string.logout).uppercase(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}
