/*
 * A serializable receipt line, where the file-level BigDecimalSerializer lets subtotal serialize
 * as BigDecimal.
 */
@file:UseSerializers(BigDecimalSerializer::class)

package com.eltator.waiter

import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers
import java.math.BigDecimal

@Serializable
data class RestaurantPrintItem(
    val quantity: String,
    val name: String,
    val subtotal: BigDecimal,
    val instructions: String
)
