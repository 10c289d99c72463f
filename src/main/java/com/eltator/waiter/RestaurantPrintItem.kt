package com.eltator.waiter

import java.math.BigDecimal

/**
 * One printed order line; quantity is preformatted text.
 */
data class RestaurantPrintItem(
    val quantity: String,
    val name: String,
    val subtotal: BigDecimal,
    val instructions: String
)
