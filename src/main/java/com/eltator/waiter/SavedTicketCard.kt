/*
 * Shows one saved kitchen ticket as a card whose buttons act only on state the caller passes in.
 * Reprint fills the print state, the recovery button gets its handler from RecoverApprovalAction,
 * and delete edits the SharedPreferences store and the savedTickets list. Every action finds its
 * ticket by the ticket's "id" text: it is the store key, the filter key for the list and the value
 * put in recoveryId. Keys must therefore stay the same between the store and the list, or a delete
 * leaves one of them stale.
 */
package com.eltator.waiter

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/** A kitchen ticket kept in the recovery store: reprint it, recover its approval, or delete it. */
@Composable
internal fun SavedTicketCard(
    ticket: JsonObject,
    scope: CoroutineScope,
    mutex: Mutex,
    vm: WaiterViewModel,
    ui: UiState,
    recovery: SharedPreferences,
    savedTickets: MutableState<List<JsonObject>>,
    onApproved: () -> Unit,
    settings: MutableState<JsonObject?>,
    approving: MutableState<Boolean>,
    checkoutOrder: MutableState<JsonObject?>,
    checkoutNotification: MutableState<JsonObject?>,
    pending: MutableState<List<JsonObject>>,
    recoveryId: MutableState<String?>,
    printKitchen: MutableState<Boolean>,
    printDocument: MutableState<RestaurantPrintDocument?>,
    error: MutableState<String>
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text("Recover Kitchen Ticket", fontWeight = FontWeight.Bold)
            Text("A kitchen ticket was saved before approval. Reprint it if the process or Bluetooth printer was lost before receipt confirmation. Receipt confirmation deletes it.", color = Color.Gray)
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Table ${ticket.text("tableNumber")} · order recorded locally",
                    modifier = Modifier.weight(1f),
                )
                // A click sets recoveryId, printKitchen and printDocument together, so the
                // document is always paired with the id of the ticket it was built from.
                OutlinedButton(
                    onClick = {
                        recoveryId.value = ticket.text("id")
                        printKitchen.value = true
                        printDocument.value = receiptDocument(ticket, settings.value, true)
                    },
                ) { Text("Reprint") }
            }
            // RecoverApprovalAction runs during composition, and the function it returns is the
            // click handler. The button is disabled while approving is true, so a second recovery
            // cannot start while one is still under way.
            OutlinedButton(
                onClick = RecoverApprovalAction(
                    ticket, scope, approving, mutex, vm, ui, recovery, onApproved, savedTickets, checkoutOrder,
                    checkoutNotification, pending, recoveryId, printKitchen, settings, printDocument, error
                ),
                enabled = !approving.value,
                modifier = Modifier.fillMaxWidth(),
            ) { RecoverTicketLabel(ticket) }
            // Removes this ticket from the store and from the list.
            OutlinedButton(
                contentPadding = PaddingValues(0.dp),
                onClick = {
                    recovery.edit().remove(ticket.text("id")).commit()
                    savedTickets.value = savedTickets.value.filterNot { it.text("id") == ticket.text("id") }
                },
            ) { Text("Delete local recovery data") }
        }
    }
}
