package com.eltator.waiter

import androidx.compose.runtime.MutableState

/**
 * Adds one of item to the cart, as the barcode search does: nothing while checkout is requested or
 * for an unavailable item; a new line when the item is not in the cart yet (quantity 0), otherwise
 * its line grows by one.
 */
internal fun addMenuItemToCart(checkoutRequested: Boolean, quantityInCart: Int, item: MenuItem, cart: MutableState<List<CartLine>>) {
    if (checkoutRequested || !item.isAvailable) return
    val existing = cart.value.firstOrNull { it.item.id == item.id }
    cart.value = if (quantityInCart == 0) cart.value + CartLine(item) else cart.value.map { line -> if (line === existing) line.copy(quantity = line.quantity + 1) else line }
}
