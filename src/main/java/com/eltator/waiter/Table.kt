package com.eltator.waiter

/**
 * One dining table as the server lists it. Every field has a default, so Gson fills only what the
 * server sends; takeaway is the stand-in Table(0, 0, 0, "Takeaway").
 */
data class Table(
    val id: Int = 0,
    val floorId: Int = 0,
    val tableNumber: Int = 0,
    val name: String = "",
    val status: String = "",
    val statusText: String = "",
    val quantityLabel: String = "",
    val total: Double? = null,
    val currency: String = "",
    val startedAt: String? = null
)
