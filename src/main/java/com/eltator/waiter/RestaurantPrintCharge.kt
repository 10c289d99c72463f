package com.eltator.waiter

import java.math.BigDecimal

/**
 * BigDecimal keeps decimal money amounts exact, unlike Double.
 */
data class RestaurantPrintCharge(
    val name: String,
    val amount: BigDecimal
)
