/*
 * Renders one menu item card in a lazy grid, showing how many of it the shared cart holds and
 * adding more through addMenuItemToCart.
 */
package com.eltator.waiter

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// One menu cell in the waiter lazy grid; looks up [cart] quantity for its [items] index.
internal class MenuItemGridCell(
    private val items: List<MenuItem>,
    private val checkoutRequested: Boolean,
    private val cart: MutableState<List<CartLine>>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val item = items[index]
        // Cart lines are matched by item id, and an item with no matching line gets quantity 0.
        val quantity = cart.value.firstOrNull { it.item.id == item.id }?.quantity ?: 0
        // Quantity is a key, so the remembered callback never holds a stale count.
        val onAdd = remember(checkoutRequested, cart, quantity, item) {
            { addMenuItemToCart(checkoutRequested, quantity, item, cart) }
        }
        MenuItemCard(item, quantity, onAdd)
    }
}
