/*
 * Renders one notification as a card: a heading chosen by its type, the table number and item
 * lines, and an action only while it is still pending. A cancellation gets a single button that
 * calls approve. Any other type hands the shared holders to NotificationActions. The approving
 * holder is shared by these actions: while it is true, the button is disabled and reads "Please
 * Wait...".
 */
package com.eltator.waiter

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/** One pending notification: its table and items, and its actions while it is still pending. */
@Composable
internal fun PendingNotificationCard(
    notification: JsonObject,
    settings: MutableState<JsonObject?>,
    scope: CoroutineScope,
    mutex: Mutex,
    vm: WaiterViewModel,
    ui: UiState,
    recovery: SharedPreferences,
    savedTickets: MutableState<List<JsonObject>>,
    onApproved: () -> Unit,
    approving: MutableState<Boolean>,
    checkoutOrder: MutableState<JsonObject?>,
    checkoutNotification: MutableState<JsonObject?>,
    pending: MutableState<List<JsonObject>>,
    recoveryId: MutableState<String?>,
    printKitchen: MutableState<Boolean>,
    printDocument: MutableState<RestaurantPrintDocument?>,
    error: MutableState<String>,
    checkoutPrint: MutableState<Boolean>
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            // Computed once because it picks the heading text, its colour and which action is
            // shown.
            val cancelled = notification.text("type") == "Cancelled"
            // "Cancelled" and "Checkout" types get their own titles, and any other type reads as a
            // new order. Only a cancellation uses the amber colour.
            Text(
                if (cancelled) "🟠 Order Cancelled" else if (notification.text("type") == "Checkout") "☑ Checkout Request" else "🔔 New Order",
                color = if (cancelled) Color(0xFFF59E0B) else Color(0xFFFB923C),
                fontWeight = FontWeight.Bold,
            )
            Column(Modifier.padding(top = 10.dp, bottom = 10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Table ${notification.text("tableNumber")}", fontWeight = FontWeight.Black)
                // A notification with no items array shows just the table line, because the safe
                // call skips the loop.
                notification.getAsJsonArray("items")?.forEach { raw ->
                    val line = raw.asJsonObject
                    Text("${line.text("quantity")}× ${line.text("productName")}", color = Color.Gray)
                }
            }
            // The match is exact, so any other status, including a different casing, leaves the
            // card with no actions.
            if (notification.text("status") == "pending") {
                if (cancelled) {
                    // Acknowledging goes through approve with this notification as item and print
                    // = false, unlike the actions path, which also receives the checkoutPrint
                    // holder.
                    Button(
                        onClick = {
                            approve(
                                scope, approving, mutex, vm, ui, recovery, onApproved,
                                savedTickets, checkoutOrder, checkoutNotification, pending,
                                recoveryId, printKitchen, settings, printDocument, error,
                                item = notification, print = false
                            )
                        },
                        enabled = !approving.value,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(if (approving.value) "Please Wait..." else "Acknowledge") }
                } else {
                    // Checkout requests open a review sheet before the checkout is posted.
                    NotificationActions(
                        scope, mutex, vm, ui, recovery, savedTickets, onApproved, settings, notification,
                        approving, checkoutOrder, checkoutNotification, pending, recoveryId, printKitchen,
                        printDocument, error, checkoutPrint
                    )
                }
            }
        }
    }
}
