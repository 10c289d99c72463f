/*
 * Describes one staff member; all fields default, giving a no-argument constructor.
 */
package com.eltator.waiter

data class Staff(
    val id: Int = 0,
    val fullName: String = "",
    val role: String = "",
    val isActive: Boolean = true,
    val accessToken: String? = null,
    val avatar: String? = null)
