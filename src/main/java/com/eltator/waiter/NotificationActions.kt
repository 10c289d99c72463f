package com.eltator.waiter

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/** Approve and Approve & print buttons for a pending notification; both are disabled while an approval runs. */
@Composable
internal fun NotificationActions(
    scope: CoroutineScope,
    mutex: Mutex,
    vm: WaiterViewModel,
    ui: UiState,
    recovery: SharedPreferences,
    savedTickets: MutableState<List<JsonObject>>,
    onApproved: () -> Unit,
    settings: MutableState<JsonObject?>,
    notification: JsonObject,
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
    // Both enabled checks read approving.value, so the column recomposes when an approval starts
    // or ends and the buttons re-enable without extra state.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // The two buttons pass the same arguments to reviewApproval and differ only in the print
        // flag, so both go through one review flow.
        Button(
            onClick = {
                reviewApproval(
                    scope, approving, mutex, vm, ui, recovery, onApproved,
                    savedTickets, checkoutOrder, checkoutNotification, pending,
                    recoveryId, printKitchen, settings, printDocument, error,
                    checkoutPrint, notification, print = false
                )
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !approving.value,
            content = approvalLabel
        )
        // This path also forwards checkoutPrint, unlike RecoverApprovalAction, which calls approve
        // directly without it.
        OutlinedButton(
            onClick = {
                reviewApproval(
                    scope, approving, mutex, vm, ui, recovery, onApproved,
                    savedTickets, checkoutOrder, checkoutNotification, pending,
                    recoveryId, printKitchen, settings, printDocument, error,
                    checkoutPrint, notification, print = true
                )
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !approving.value,
            content = recoverApprovalLabel
        )
    }
}

/** Label of the button that approves only. */
private val approvalLabel: @Composable RowScope.() -> Unit = { Text("Approve") }

/** Label of the button that approves and prints, keeping a recovery copy of a kitchen ticket. */
private val recoverApprovalLabel: @Composable RowScope.() -> Unit = { Text("Approve & print") }
