/*
 * Builds the body of the notification bottom sheet as a column of four parts: a header with a
 * count and refresh and close buttons, a status area with a progress bar and error text, an
 * auto-approve switch, and one lazy list of saved tickets followed by pending notifications. All
 * data flows through the MutableState holders the caller passes in, so the sheet and its cards
 * read and write the same lists, flags and error text. The refresh and auto-approve actions are
 * built by NotificationBellRefreshNowAction and NotificationBellSetAutoApproveAction. The loading
 * and approving flags gate which controls are enabled.
 */
package com.eltator.waiter

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

// Content of the notification bottom sheet: header, auto-approve switch, saved tickets and pending approvals.
@Composable
internal fun ColumnScope.NotificationBellSheetContent(
    savedTickets: MutableState<List<JsonObject>>,
    scope: CoroutineScope,
    mutex: Mutex,
    vm: WaiterViewModel,
    ui: UiState,
    recovery: SharedPreferences,
    onApproved: () -> Unit,
    settings: MutableState<JsonObject?>,
    pending: MutableState<List<JsonObject>>,
    loading: MutableState<Boolean>,
    approving: MutableState<Boolean>,
    error: MutableState<String>,
    open: MutableState<Boolean>,
    checkoutOrder: MutableState<JsonObject?>,
    checkoutNotification: MutableState<JsonObject?>,
    recoveryId: MutableState<String?>,
    printKitchen: MutableState<Boolean>,
    printDocument: MutableState<RestaurantPrintDocument?>,
    checkoutPrint: MutableState<Boolean>
) {
    // The sheet takes at most 90% of the available height, and the navigation-bar padding keeps
    // the last cards above the system bar.
    Column(Modifier.fillMaxWidth().fillMaxHeight(0.9f).navigationBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text("Notifications", style = MaterialTheme.typography.titleLarge)
                // The count covers only the pending list; saved tickets are not included.
                Text("${pending.value.size} awaiting approval", style = MaterialTheme.typography.bodySmall)
            }
            // The action is rebuilt only when scope, mutex, vm, ui or settings changes; the other
            // state holders are captured from the composition that builds it.
            val refresh = remember(scope, mutex, vm, ui, settings) {
                NotificationBellRefreshNowAction(scope, loading, approving, mutex, vm, ui, pending, settings, error)
            }
            // Refresh is disabled while loading or approving, so a new refresh cannot start while
            // either flag is set.
            IconButton(onClick = refresh, enabled = !loading.value && !approving.value) {
                Icon(Icons.Default.Refresh, "Refresh")
            }
            // The close lambda is remembered without keys, so it keeps the open holder from the
            // first composition; closing is blocked only while approving, not while loading.
            IconButton(onClick = remember { { open.value = false } }, enabled = !approving.value) {
                Icon(Icons.Default.Close, "Close")
            }
        }
        // One bar serves both flags, so it stays visible until both loading and approving are
        // false.
        if (loading.value || approving.value) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        // A blank or whitespace-only error hides the error row.
        if (error.value.isNotBlank()) {
            Text(error.value, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error)
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text("Auto-approve new orders", style = MaterialTheme.typography.titleSmall)
                Text("Checkout always needs approval", style = MaterialTheme.typography.bodySmall)
            }
            val changeAutoApprove = remember(scope, mutex, vm, ui, settings, onApproved) {
                NotificationBellSetAutoApproveAction(scope, approving, mutex, vm, ui, onApproved, pending, settings, error)
            }
            // The switch is on only when the setting's text is exactly "true"; a null settings
            // object or any other value shows it off.
            Switch(
                checked = settings.value?.text("autoApproveRequests") == "true",
                onCheckedChange = changeAutoApprove,
                enabled = !approving.value && !loading.value
            )
        }
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = remember(savedTickets, scope, mutex, vm, ui, recovery, onApproved, settings) {
                {
                    // The "saved_" prefix keeps these keys apart from the pending keys in the same
                    // list. For example, id 42 gives "saved_42" here and "42" below, and lazy-list
                    // keys must not repeat.
                    items(savedTickets.value, key = { "saved_" + it.text("id") }) { ticket ->
                        SavedTicketCard(
                            ticket, scope, mutex, vm, ui, recovery, savedTickets, onApproved, settings,
                            approving, checkoutOrder, checkoutNotification, pending, recoveryId,
                            printKitchen, printDocument, error
                        )
                    }
                    // The empty message depends only on the pending list, so it can appear below
                    // saved tickets; it is hidden during loading and while an error is shown.
                    if (pending.value.isEmpty() && !loading.value && error.value.isBlank()) {
                        item {
                            Text("No active notifications.")
                        }
                    }
                    // Pending items are keyed by their raw id, so two notifications with the same
                    // id would break the list's unique-key rule.
                    items(pending.value, key = { it.text("id") }) { notification ->
                        PendingNotificationCard(
                            notification, settings, scope, mutex, vm, ui, recovery, savedTickets, onApproved,
                            approving, checkoutOrder, checkoutNotification, pending, recoveryId,
                            printKitchen, printDocument, error, checkoutPrint
                        )
                    }
                }
            }
        )
    }
}
