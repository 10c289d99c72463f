/*
 * Every field has a default, so Order() builds with status Pending, zero amounts, no items and
 * null paidAt, tableId and waiterId.
 */
package com.eltator.waiter

data class Order(
    val paidAt: String? = null,
    val id: Int = 0,
    val tableId: Int? = null,
    val tableNumber: Int = 0,
    val isTakeaway: Boolean = false,
    val waiterId: Int? = null,
    val waiterName: String = "",
    val status: String = "Pending",
    val totalAmount: Double = 0.0,
    val notes: String = "",
    val orderItems: List<OrderItem> = emptyList()
)
