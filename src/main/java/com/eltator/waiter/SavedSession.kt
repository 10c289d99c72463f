/*
 * Holds a remembered login: server identity, shop, staff member and token.
 */
package com.eltator.waiter

data class SavedSession(
    val server: String,
    val shop: String,
    val staff: Staff,
    val token: String
)
