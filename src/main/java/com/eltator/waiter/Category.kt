package com.eltator.waiter

/**
 * A menu category; menu items point to it by categoryId.
 */
data class Category(
    val id: Int = 0,
    val name: String = ""
)
