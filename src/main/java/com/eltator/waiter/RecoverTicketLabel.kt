/*
 * Shows a row label naming the kitchen ticket to recover by its orderId field.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.google.gson.JsonObject

@Composable
internal fun RowScope.RecoverTicketLabel(
    ticket: JsonObject
) {
    Text("Recover kitchen ticket · Order #${ticket.text("orderId")}")
}
