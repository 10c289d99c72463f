package com.eltator.waiter

/**
 * One line of the cart before it is sent as an order item. A data class, so equal lines compare
 * equal when one is removed from the list.
 */
data class CartLine(
    val item: MenuItem,
    val quantity: Int = 1,
    val instructions: String = "",
    val isFoc: Boolean = false
)
