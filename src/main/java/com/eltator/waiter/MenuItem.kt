/*
 * Holds one menu entry as an immutable value whose fields all have defaults.
 */
package com.eltator.waiter

/**
 * The default blank barcode never matches a barcode lookup.
 */
data class MenuItem(
    val id: Int = 0,
    val name: String = "",
    val description: String = "",
    val price: Double = 0.0,
    val isAvailable: Boolean = true,
    val imageUrl: String = "",
    val categoryId: Int = 0,
    val categoryName: String = "",
    val barcode: String = "",
    val isInstantFood: Boolean = false,
    val counterId: Int? = null,
    val counterName: String = ""
)
