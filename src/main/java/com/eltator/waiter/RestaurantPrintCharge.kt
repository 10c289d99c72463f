/*
 * Pairs a name with a BigDecimal amount, which the file-level annotation serializes with
 * BigDecimalSerializer.
 */
@file:UseSerializers(BigDecimalSerializer::class)

package com.eltator.waiter

import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers
import java.math.BigDecimal

@Serializable
data class RestaurantPrintCharge(
    val name: String,
    val amount: BigDecimal
)
