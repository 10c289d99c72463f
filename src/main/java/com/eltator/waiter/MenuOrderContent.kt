/*
 * Draws the waiter's ordering screen in one of two modes, chosen by selectedCounter. With no
 * counter picked it shows a grid of counter cards; once one is picked it shows a back button, a
 * search/barcode field, category chips and a grid of menu items. All selection, search and cart
 * state lives in MutableState holders owned by the caller, so writes made here or in the child
 * builders reach the caller and recompose this screen. An active order adds a banner on top, and a
 * confirmation dialog must be accepted before vm.requestCheckout is called for it.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

/**
 * The function only reads visibleMenu and counterGroups as passed in, while cart, search,
 * categoryId, selectedCounter and the confirm flags are written here or by the row builders it
 * calls.
 */
@Composable
internal fun MenuOrderContent(
    padding: PaddingValues,
    ui: UiState,
    vm: WaiterViewModel,
    activeOrder: Order?,
    counterGroups: Map<Int, List<MenuItem>>,
    selectedCounter: MutableState<Int?>,
    categoryId: MutableIntState,
    search: MutableState<String>,
    checkoutRequested: Boolean,
    cart: MutableState<List<CartLine>>,
    visibleMenu: List<MenuItem>,
    canRelease: Boolean,
    confirmRelease: MutableState<Boolean>,
    confirmCheckout: MutableState<Boolean>,
) {
    Column(Modifier.padding(padding).fillMaxSize()) {
        if (activeOrder != null) {
            Surface(Modifier.fillMaxWidth(), color = Color(0xFFFFF3E0)) {
                // ActiveOrderRow returns a function, which is invoked at once with no arguments to
                // emit the banner contents inside the tinted Surface.
                ActiveOrderRow(
                    canRelease = canRelease,
                    confirmRelease = confirmRelease,
                    ui = ui,
                    activeOrder = activeOrder,
                    checkoutRequested = checkoutRequested,
                    cart = cart,
                    confirmCheckout = confirmCheckout,
                )()
            }
        }
        if (selectedCounter.value == null) {
            Text("Choose a counter", Modifier.padding(16.dp), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            // Columns are at least 170dp wide, so the column count grows with screen width.
            LazyVerticalGrid(GridCells.Adaptive(170.dp), contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Card order follows the key iteration order of counterGroups, and because map
                // keys are unique the grid item keys never collide.
                val ids = counterGroups.keys.toList()
                // The builder returns a lambda that is called with the grid's item scope and the
                // index.
                items(ids.size, key = { ids[it] }) { index -> CounterGroupCard(ids, counterGroups, selectedCounter, categoryId, search)(this, index) }
                // When the map is empty the grid holds only this placeholder.
                if (counterGroups.isEmpty()) item { Text("No counters") }
            }
        } else {
            // Resetting categoryId to 0 and clearing search means any counter entered next starts
            // unfiltered. Keying remember on the three holders keeps the same lambda across
            // recompositions.
            val backToCounters = remember(selectedCounter, categoryId, search) { { selectedCounter.value = null; categoryId.intValue = 0; search.value = "" } }
            TextButton(onClick = backToCounters, modifier = Modifier.padding(horizontal = 12.dp)) { Text("Back") }
            OutlinedTextField(search.value, { search.value = it }, Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                placeholder = { Text("Search or scan barcode") }, leadingIcon = { Icon(Icons.Default.Search, null) },
                supportingText = { Text("Press search to add a scanned item") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                // A scanned barcode adds the matching item to the cart and clears the search field
                keyboardActions = KeyboardActions(onSearch = {
                    findMenuItemByBarcode(ui.menu, search.value)?.takeIf { !checkoutRequested && it.isAvailable }?.let { item ->
                        val existing = cart.value.firstOrNull { it.item.id == item.id }
                        // The item's first line, if its quantity is nonzero, is bumped by one and
                        // keeps its place; with no line, or only a zero-quantity one, a new
                        // CartLine is appended.
                        // Nothing is added while checkout is requested or if the item is
                        // unavailable.
                        cart.value = if ((existing?.quantity ?: 0) == 0) cart.value + CartLine(item) else cart.value.map { line -> if (line === existing) line.copy(quantity = line.quantity + 1) else line }
                        // The field is cleared only on a successful add; with no match, an
                        // unavailable item or a pending checkout, the typed text stays so it can
                        // be edited.
                        search.value = ""
                    }
                }))
            LazyRow(contentPadding = PaddingValues(horizontal = 12.dp)) {
                // This writes 0, the same value the Back action writes.
                item { Button(onClick = { categoryId.intValue = 0 }) { Text("All") } }
                // Only categories that have items at the selected counter
                val tabs = ui.categories.filter { category ->
                    (counterGroups[selectedCounter.value] ?: emptyList()).any { it.categoryId == category.id }
                }
                // Chips are keyed by category id; when no category has items at this counter, only
                // the All button shows.
                items(tabs.size, key = { tabs[it].id }) { index -> CategoryChipItem(tabs, categoryId)(this, index) }
            }
            // While ui.loading is true an empty list still goes to the grid, so the message
            // appears only after loading ends. Example: an empty list with loading true gives an
            // empty grid; with loading false it gives "No menu items found".
            if (visibleMenu.isEmpty() && !ui.loading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("No menu items found") }
            } else {
                LazyVerticalGrid(GridCells.Adaptive(155.dp), Modifier.fillMaxSize(), contentPadding = PaddingValues(8.dp)) {
                    // A tap adds the item the way the barcode path above does, merging with its
                    // existing line.
                    items(visibleMenu.size, key = { visibleMenu[it].id }) { index -> MenuItemGridCell(visibleMenu, checkoutRequested, cart)(this, index) }
                }
            }
        }
    }
    // This call sits after the Column rather than inside it, so its content is emitted in the
    // surrounding layout, not among the Column's children.
    LoadingAndError(ui, vm)
    // Checkout of the active order is requested only after this confirmation.
    if (confirmCheckout.value && activeOrder != null) {
        // Confirm clears the flag before calling requestCheckout with the active order's id, and
        // the button is disabled while ui.loading is true; dismissing or Cancel only clears the
        // flag.
        AlertDialog(
            onDismissRequest = { confirmCheckout.value = false },
            title = { Text("Request checkout?") },
            text = { Text("The admin/cashier will be notified and must approve before the receipt is printed.") },
            confirmButton = {
                Button({ confirmCheckout.value = false; vm.requestCheckout(activeOrder.id) }, enabled = !ui.loading) { Text("Send request") }
            },
            dismissButton = { TextButton({ confirmCheckout.value = false }) { Text("Cancel") } },
        )
    }
}
