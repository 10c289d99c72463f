/*
 * Holds one immutable snapshot of shop, staff, menu, table and order data with loading and error
 * fields; every field has a default, so UiState() builds a starting state.
 */
package com.eltator.waiter

/**
 * Being a data class, an update is a copy() naming only the changed fields.
 */
data class UiState(
    val shop: String = "",
    val staffMembers: List<Staff> = emptyList(),
    val waiter: Staff? = null,
    val categories: List<Category> = emptyList(),
    val floors: List<Floor> = emptyList(),
    val tables: List<Table> = emptyList(),
    val menu: List<MenuItem> = emptyList(),
    val orders: List<Order> = emptyList(),
    val loading: Boolean = false,
    val error: String = "",
    val language: String = "",
    val taxRate: Double = 0.0,
    val localShopId: String = "",
    val connectionLabel: String = "Cloud server",
    val serverQrPayload: String = ""
)
