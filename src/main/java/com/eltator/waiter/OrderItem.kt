/*
 * Immutable record of one order line: menu item, quantity, unit price, subtotal, instructions,
 * isFoc.
 */
package com.eltator.waiter

data class OrderItem(
    val id: Int = 0,
    val menuItemId: Int = 0,
    val menuItemName: String = "",
    val quantity: Int = 1,
    val unitPrice: Double = 0.0,
    val subtotal: Double = 0.0,
    val specialInstructions: String = "",
    val isFoc: Boolean = false
)
