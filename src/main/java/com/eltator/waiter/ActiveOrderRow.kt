/*
 * Renders a summary row for the active order, with its id, status, item count, total and each line
 * item, plus one action on the right. The action is picked in priority order: a Release button if
 * canRelease, a "Paid" label if paidAt has text, a waiting label if checkout was requested or the
 * status is Pending, and otherwise a Checkout button. The buttons only set confirmRelease or
 * confirmCheckout to true, and whatever reads those states carries out the action.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class ActiveOrderRow(
    private val canRelease: Boolean,
    private val confirmRelease: MutableState<Boolean>,
    private val ui: UiState,
    private val activeOrder: Order,
    private val checkoutRequested: Boolean,
    private val cart: MutableState<List<CartLine>>,
    private val confirmCheckout: MutableState<Boolean>,
) {
    @Composable operator fun invoke() {
        Row(modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Active order #${activeOrder.id} · ${activeOrder.status}", fontWeight = FontWeight.Bold)
                // The count sums quantities rather than lines, so lines of 2 and 3 show "5 items".
                // The total is rounded to two decimals.
                Text("${activeOrder.orderItems.sumOf { it.quantity }} items · ${"%.2f".format(activeOrder.totalAmount)}")
                activeOrder.orderItems.forEach {
                    Text("${it.quantity}× ${it.menuItemName}${if (it.isFoc) " · FOC" else ""}", style = MaterialTheme.typography.bodySmall)
                }
            }
            if (canRelease) {
                // Enabled only while nothing is loading and the cart holds no lines.
                Button({ confirmRelease.value = true }, enabled = !ui.loading && cart.value.isEmpty()) { Text("Release") }
            } else if (!activeOrder.paidAt.isNullOrBlank()) {
                Text("Paid", fontWeight = FontWeight.Bold)
            } else {
                // Both waiting branches show the same label. The Pending match ignores case, so
                // "pending" also hides Checkout even when no checkout was requested.
                when {
                    checkoutRequested -> Text("Waiting for admin", color = Color(0xFFE65100), fontWeight = FontWeight.Bold)
                    activeOrder.status.equals("Pending", ignoreCase = true) -> Text("Waiting for admin", color = Color(0xFFE65100), fontWeight = FontWeight.Bold)
                    else -> TextButton({ confirmCheckout.value = true }) { Text("Checkout") }
                }
            }
        }
    }
}
