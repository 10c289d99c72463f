package com.eltator.waiter

/**
 * A floor of the restaurant; tables point to it by floorId.
 */
data class Floor(
    val id: Int = 0,
    val name: String = ""
)
