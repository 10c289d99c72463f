/*
 * Renders the footer action for one order and only writes shared state, never reading back the
 * checkout or print values. Editable orders get a Checkout button that puts the order into the
 * checkout state. Non-editable orders with status "Completed" get a print button that builds a
 * receipt document and stores it in the Bluetooth print state. Any other non-editable order gets
 * no button.
 */
package com.eltator.waiter

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

internal class ManagementScreenCheckoutActions(
    private val canEdit: Boolean,
    private val order: JsonObject,
    private val busy: MutableState<Boolean>,
    private val checkout: MutableState<JsonObject?>,
    private val lookups: MutableState<Map<String, List<JsonObject>>>,
    private val bluetoothDocument: MutableState<RestaurantPrintDocument?>,
) {
    @Composable
    fun Content() {
        // The checkout button is disabled while busy is true, but the print button below has no
        // busy check.
        if (canEdit) Button({ checkout.value = order }, enabled = !busy.value) { checkoutLabel() }
        else {
            // Completed orders can hand a receipt document to the Bluetooth print state.
            if (text(order, "status") == "Completed") Button(
                {
                    // This is null when the "settings" lookup is absent or empty, and
                    // receiptDocument receives that null as is.
                    val settings = lookups.value["settings"]?.firstOrNull()
                    bluetoothDocument.value = receiptDocument(order, settings)
                },
            ) { printLabel() }
        }
    }
}

@Composable
private fun checkoutLabel() = Text("Checkout")

@Composable
private fun printLabel() = Text("Print receipt")
