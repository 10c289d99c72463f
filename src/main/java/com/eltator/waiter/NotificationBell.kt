/*
 * Shows a notification bell to cashier staff and lets them act on the shop's pending
 * notifications: new orders, cancellations and checkout requests. The composable keeps its UI
 * state in MutableState holders and passes them to top-level functions, which start coroutines on
 * its scope and write results back into those holders. One Mutex makes background polling, manual
 * refreshes, approvals and the auto-approve toggle run one at a time, and the approving flag
 * blocks overlapping user actions. A kitchen ticket chosen for printing is saved to a per-shop
 * SharedPreferences recovery store before approval and removed once the print dialog reports it. A
 * checkout request first opens a charges form, and the checkout is posted only when the cashier
 * confirms it there.
 */
package com.eltator.waiter

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The opt-in is needed because ModalBottomSheet and rememberModalBottomSheetState are experimental
 * Material 3 APIs; the composable draws the bell, the notifications sheet, the checkout sheet and
 * the print dialog from the same set of state holders.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationBell(vm: WaiterViewModel, ui: UiState, enabled: Boolean = true, onApproved: () -> Unit) {
    // Only cashier-capable staff see the notification bell.
    if (ui.waiter?.canCashier != true) return
    // Each holder is kept as a MutableState object as well as a delegated var, because the
    // top-level helpers take the holder itself and write to it directly, and the `by` delegate
    // reads and writes that same holder.
    val openState = remember { mutableStateOf(false) }
    var open by openState
    val pendingState = remember { mutableStateOf(emptyList<JsonObject>()) }
    var pending by pendingState
    // Keyed by shop, so switching shops resets settings to null until the next refresh.
    val settingsState = remember(ui.shop) { mutableStateOf<JsonObject?>(null) }
    var settings by settingsState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val approvingState = remember { mutableStateOf(false) }
    var approving by approvingState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    val checkoutOrderState = remember { mutableStateOf<JsonObject?>(null) }
    var checkoutOrder by checkoutOrderState
    val checkoutNotificationState = remember { mutableStateOf<JsonObject?>(null) }
    var checkoutNotification by checkoutNotificationState
    val printDocumentState = remember { mutableStateOf<RestaurantPrintDocument?>(null) }
    var printDocument by printDocumentState
    val printKitchenState = remember { mutableStateOf(false) }
    var printKitchen by printKitchenState
    val checkoutPrintState = remember { mutableStateOf(false) }
    var checkoutPrint by checkoutPrintState
    val recoveryIdState = remember { mutableStateOf<String?>(null) }
    var recoveryId by recoveryIdState
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The recovery store is one SharedPreferences file per shop, so tickets saved under one shop
    // never appear under another. Uri.encode makes the shop value safe inside a file name; for
    // example, a "/" becomes "%2F".
    val recovery = remember(ui.shop) {
        context.getSharedPreferences("versa_kitchen_recovery_" + Uri.encode(ui.shop), Context.MODE_PRIVATE)
    }
    // Every String value in the store is parsed as a JSON object (one saved notification per key);
    // values of other types are skipped by filterIsInstance. This list is re-read from the store
    // after each save or removal so the recovery card matches what is stored.
    val savedTicketsState = remember(ui.shop) {
        mutableStateOf(
            recovery.all.values.filterIsInstance<String>().map { JsonParser.parseString(it).asJsonObject },
        )
    }
    var savedTickets by savedTicketsState
    // The Mutex has no key, so it survives shop changes. kotlinx Mutex is not reentrant, so code
    // already holding it must call the plain refresh rather than anything that locks again.
    val refreshLock = remember { Mutex() }
    val lifecycleOwner = LocalLifecycleOwner.current

    // These local wrappers only bind this composable's holders to the top-level functions of the
    // same name, so call sites stay short.
    suspend fun refresh() {
        refresh(vm, ui, pendingState, settingsState, errorState)
    }

    fun failure(exception: Exception) {
        failure(vm, errorState, exception)
    }

    // Poll while the lifecycle is at least started; the mutex serializes
    // these polls with the user actions below.
    LaunchedEffect(lifecycleOwner, ui.shop, ui.waiter?.id) {
        // repeatOnLifecycle cancels the poller when the lifecycle drops below STARTED and starts
        // it again when the lifecycle returns. The whole effect restarts when the lifecycle owner,
        // the shop or the waiter id changes.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            notificationBellPoller(refreshLock, approvingState, loadingState, vm, ui, pendingState, settingsState, errorState)
        }
    }

    // A plain 60-second poll, not started: the LaunchedEffect above runs notificationBellPoller.
    suspend fun CoroutineScope.poll() {
        while (isActive) {
            if (!loading && !approving) {
                try {
                    refreshLock.withLock { refresh() }
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    failure(exception)
                }
            }
            delay(60_000)
        }
    }

    // The guard in the top-level refreshNow skips the call while a load or an approval is running,
    // so tapping repeatedly does not queue extra requests.
    fun refreshNow() {
        refreshNow(scope, loadingState, approvingState, refreshLock, vm, ui, pendingState, settingsState, errorState)
    }

    // Leaving charges null approves the notification itself; the checkout sheet passes a charge
    // map, which turns the call into a checkout post.
    fun approve(
        item: JsonObject,
        print: Boolean,
        charges: Map<String, Double>? = null,
    ) {
        approve(
            scope, approvingState, refreshLock, vm, ui, recovery, onApproved,
            savedTicketsState, checkoutOrderState, checkoutNotificationState, pendingState,
            recoveryIdState, printKitchenState, settingsState, printDocumentState, errorState,
            item = item, print = print, charges = charges,
        )
    }

    // Review is the entry point for the approve buttons: kitchen orders go straight to approve,
    // and checkout requests first load the order for the charges sheet.
    fun reviewApproval(item: JsonObject, print: Boolean) {
        reviewApproval(
            scope, approvingState, refreshLock, vm, ui, recovery, onApproved,
            savedTicketsState, checkoutOrderState, checkoutNotificationState, pendingState,
            recoveryIdState, printKitchenState, settingsState, printDocumentState, errorState,
            checkoutPrintState, item, print = print,
        )
    }

    fun setAutoApprove(enabled: Boolean) {
        setAutoApprove(scope, approvingState, refreshLock, vm, ui, onApproved, pendingState, settingsState, errorState, enabled)
    }

    // A tap opens the sheet and requests fresh data at the same moment, so the list is refreshed
    // while the sheet animates in.
    IconButton(
        enabled = enabled,
        onClick = {
            open = true
            refreshNow()
        },
    ) {
        // The badge gets the pending and error holders so it can show either a count or an error
        // marker without this composable reading them.
        BadgedBox(
            badge = {
                NotificationBellBadgeContent(pendingState, errorState)
            },
        ) { NotificationBellBadgedBoxIcon(pendingState) }
    }

    // A plain badge, not shown: the bell draws NotificationBellBadgeContent.
    @Composable
    fun BoxScope.PlainBadge() {
        if (pending.isNotEmpty()) {
            Badge { Text(pending.size.coerceAtMost(99).toString()) }
        } else if (error.isNotEmpty()) {
            Badge()
        }
    }

    // A plain sheet body, not shown: the sheet draws NotificationBellSheetContent.
    @Composable
    fun NotificationsAndSettings() {
        LazyColumn(contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text("Notifications & Settings", style = MaterialTheme.typography.titleLarge)
                        Text("Orders and checkout approval", color = Color.Gray)
                    }
                    OutlinedButton(onClick = ::refreshNow) { Text(if (loading) "Refreshing…" else "Refresh") }
                }
            }
            if (error.isNotEmpty()) item { Text(error, color = Color.Red) }
            item {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text("Auto approve", fontWeight = FontWeight.Bold)
                        Text("New orders are sent to the kitchen automatically.", color = Color.Gray)
                    }
                    Switch(
                        checked = settings?.text("autoApprove") == "true",
                        onCheckedChange = ::setAutoApprove,
                        enabled = settings != null && !approving,
                    )
                }
            }
            if (savedTickets.isNotEmpty()) item {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text("Recover Kitchen Ticket", fontWeight = FontWeight.Bold)
                        Text("A kitchen ticket was saved before approval. Reprint it if the process or Bluetooth printer was lost before receipt confirmation. Receipt confirmation deletes it.", color = Color.Gray)
                        savedTickets.forEach { saved ->
                            if (saved.text("type") == "Checkout") return@forEach
                            Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    "Table ${saved.text("tableNumber")} · order recorded locally",
                                    modifier = Modifier.weight(1f),
                                )
                                OutlinedButton(
                                    onClick = {
                                        recoveryId = saved.text("id")
                                        printKitchen = true
                                        printDocument = receiptDocument(saved, settings, true)
                                    },
                                ) { Text("Reprint") }
                            }
                        }
                        OutlinedButton(
                            contentPadding = PaddingValues(0.dp),
                            onClick = {
                                savedTickets.forEach { ticket ->
                                    recovery.edit().remove(ticket.text("id")).commit()
                                }
                                savedTickets = emptyList()
                            },
                        ) { Text("Delete local recovery data") }
                    }
                }
            }
            if (pending.isEmpty()) item {
                Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color(0xFFFEF3C7))) {
                    Column(Modifier.padding(12.dp)) {
                        Text("No pending notifications", fontWeight = FontWeight.Bold)
                        Text(if (settings?.text("autoApprove") == "true") "Auto approve is active. Back of House automatically approves every order." else "New orders will appear here.", color = Color.Gray)
                    }
                }
            }
            items(pending) { item ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        val cancelled = item.text("type") == "Cancelled"
                        Text(
                            if (cancelled) "🟠 Order Cancelled" else if (item.text("type") == "Checkout") "☑ Checkout Request" else "🔔 New Order",
                            color = if (cancelled) Color(0xFFF59E0B) else Color(0xFFFB923C),
                            fontWeight = FontWeight.Bold,
                        )
                        Column(Modifier.padding(top = 10.dp, bottom = 10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text("Table ${item.text("tableNumber")}", fontWeight = FontWeight.Black)
                            item.getAsJsonArray("items")?.forEach { raw ->
                                val line = raw.asJsonObject
                                Text("${line.text("quantity")}× ${line.text("productName")}", color = Color.Gray)
                            }
                        }
                        if (item.text("status") == "pending") {
                            if (cancelled) {
                                Button(
                                    onClick = { approve(item, false) },
                                    enabled = !approving,
                                    modifier = Modifier.fillMaxWidth(),
                                ) { Text(if (approving) "Please Wait..." else "Acknowledge") }
                            } else {
                                val checkout = item.text("type") == "Checkout"
                                // Checkout requests open a review sheet
                                // before the checkout is posted.
                                Button(
                                    onClick = { reviewApproval(item, false) },
                                    enabled = !approving,
                                    modifier = Modifier.fillMaxWidth(),
                                ) { Text(if (checkout) "TAKE BILL & CHECKOUT" else if (approving) "Please Wait..." else "APPROVE") }
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                                    OutlinedButton(
                                        onClick = { reviewApproval(item, true) },
                                        enabled = !approving,
                                        modifier = Modifier.weight(1f),
                                    ) { Text(if (checkout) "CHECKOUT & PRINT" else if (approving) "Please Wait..." else "APPROVE & PRINT") }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    if (open) {
        // Passing true sets skipPartiallyExpanded, so the sheet opens fully expanded instead of
        // stopping halfway.
        val sheetState = rememberModalBottomSheetState(true)
        // A dismiss request is ignored while an approval is running, so the sheet stays open until
        // the request ends and its error or result is shown.
        ModalBottomSheet({ if (!approving) open = false }, sheetState = sheetState) {
            // openState is passed along so the sheet content can close the sheet itself, and the
            // other holders let its buttons start the same approve, review and refresh flows.
            NotificationBellSheetContent(
                savedTicketsState, scope, refreshLock, vm, ui, recovery, onApproved, settingsState, pendingState, loadingState,
                approvingState, errorState, openState, checkoutOrderState, checkoutNotificationState, recoveryIdState, printKitchenState,
                printDocumentState, checkoutPrintState,
            )
        }
    }

    // The checkout sheet appears only when both the notification and its freshly fetched order are
    // set. reviewApproval sets the order first, and approve clears both after a successful
    // checkout.
    checkoutNotification?.let { notification ->
        checkoutOrder?.let { order ->
            NotificationCheckoutSheet(
                order = order,
                settings = settings,
                busy = approving,
                error = error,
                print = checkoutPrint,
                onDismiss = {
                    checkoutNotification = null
                    checkoutOrder = null
                },
                onConfirm = { approve(notification, print = checkoutPrint, charges = it) },
            )
        }
    }

    // A non-null printDocument is what shows the dialog; approve and the Reprint button set it,
    // and the last callback clears it, which closes the dialog.
    printDocument?.let {
        BluetoothPrintDialog(
            it,
            ui.shop,
            printKitchen,
            {
                // Removes the printed ticket from the recovery store.
                recoveryId?.let { id -> recovery.edit().remove(id).commit() }
                // The list is re-read from the store instead of filtered in memory, so it shows
                // exactly what remains saved.
                savedTickets = recovery.all.values.filterIsInstance<String>()
                    .map { saved -> JsonParser.parseString(saved).asJsonObject }
            },
            { printDocument = null },
        )
    }
}

/**
 * Loads the notifications list and then the shop settings, one request after the other. Any
 * failure is thrown to the caller, who holds the lock and reports it.
 */
suspend fun refresh(
    vm: WaiterViewModel,
    ui: UiState,
    pendingState: MutableState<List<JsonObject>>,
    settingsState: MutableState<JsonObject?>,
    errorState: MutableState<String>,
) {
    var pending by pendingState
    var settings by settingsState
    var error by errorState
    val list = JsonParser.parseString(vm.api.call("api/notifications", ui.shop)).rows()
    // Pending is replaced before settings are fetched. If the settings call then fails, the new
    // list stays, settings keep their old value and the old error text is not cleared.
    pending = list
    val document = JsonParser.parseString(vm.api.call("api/settings", ui.shop))
    // settings becomes the first row, or null when there are no rows. A null value disables the
    // auto-approve switch in the sheet.
    settings = document.rows().firstOrNull()
    // The error is cleared only after both requests succeed, so the error text from the last
    // failure stays until a full refresh succeeds.
    error = ""
}

/**
 * Turns an exception into the message shown in the sheet and the badge; it does not retry.
 */
fun failure(vm: WaiterViewModel, errorState: MutableState<String>, exception: Exception) {
    var error by errorState
    // A 401 response logs the user out through the view model, and the message is still stored
    // afterwards.
    if (exception is ApiException && exception.status == 401) vm.logout()
    // An exception without a message falls back to a fixed text, so the error holder is never left
    // empty after a failure.
    error = exception.message ?: "Notifications could not be updated."
}

fun refreshNow(
    scope: CoroutineScope,
    loadingState: MutableState<Boolean>,
    approvingState: MutableState<Boolean>,
    refreshLock: Mutex,
    vm: WaiterViewModel,
    ui: UiState,
    pendingState: MutableState<List<JsonObject>>,
    settingsState: MutableState<JsonObject?>,
    errorState: MutableState<String>,
) {
    var loading by loadingState
    val approving by approvingState
    suspend fun refresh() = refresh(vm, ui, pendingState, settingsState, errorState)
    fun failure(exception: Exception) = failure(vm, errorState, exception)
    // The check runs before launching, but loading is set only once the coroutine runs, on the
    // scope's dispatcher.
    if (loading || approving) return
    scope.launch {
        loading = true
        try {
            // Shares the mutex with the background poll and the actions below.
            refreshLock.withLock { refresh() }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            failure(exception)
        } finally {
            // The finally block resets loading even on cancellation, so the Refresh button cannot
            // stay stuck on "Refreshing…".
            loading = false
        }
    }
}

/**
 * Approves a notification. With print set, a kitchen ticket is first saved to the recovery
 * store and then printed; a checkout prints its bill instead. Charges turn it into a checkout.
 */
fun approve(
    scope: CoroutineScope,
    approvingState: MutableState<Boolean>,
    refreshLock: Mutex,
    vm: WaiterViewModel,
    ui: UiState,
    recovery: SharedPreferences,
    onApproved: () -> Unit,
    savedTicketsState: MutableState<List<JsonObject>>,
    checkoutOrderState: MutableState<JsonObject?>,
    checkoutNotificationState: MutableState<JsonObject?>,
    pendingState: MutableState<List<JsonObject>>,
    recoveryIdState: MutableState<String?>,
    printKitchenState: MutableState<Boolean>,
    settingsState: MutableState<JsonObject?>,
    printDocumentState: MutableState<RestaurantPrintDocument?>,
    errorState: MutableState<String>,
    item: JsonObject,
    print: Boolean,
    charges: Map<String, Double>? = null,
) {
    var approving by approvingState
    var savedTickets by savedTicketsState
    var checkoutOrder by checkoutOrderState
    var checkoutNotification by checkoutNotificationState
    var pending by pendingState
    var recoveryId by recoveryIdState
    var printKitchen by printKitchenState
    val settings by settingsState
    var printDocument by printDocumentState
    suspend fun refresh() = refresh(vm, ui, pendingState, settingsState, errorState)
    fun failure(exception: Exception) = failure(vm, errorState, exception)
    // approving is set before the launch, unlike loading in refreshNow, so a second tap in the
    // same frame is already rejected.
    if (approving) return
    approving = true
    scope.launch {
        try {
            // Manual actions use the same mutex as background refreshes.
            refreshLock.withLock {
                // Only kitchen prints take this path. The order is fetched fresh so a ticket is
                // never saved or approved for an order that was cancelled in the meantime.
                if (print && item.text("type") != "Checkout") {
                    val latestOrder = JsonParser.parseString(
                        vm.api.call("api/orders/${item.text("orderId")}", ui.shop),
                    ).asJsonObject
                    if (latestOrder.text("status") == "Cancelled") {
                        // Throwing here skips the approve call entirely: failure shows the message
                        // and the notification stays pending.
                        throw IllegalStateException("This order was cancelled. Review its saved kitchen ticket before printing.")
                    }
                    // Save the kitchen ticket locally before approving so
                    // it can be reprinted if printing fails.
                    if (!recovery.edit().putString(item.text("id"), item.toString()).commit()) {
                        throw IllegalStateException("Could not save kitchen ticket recovery data.")
                    }
                    savedTickets = recovery.all.values.filterIsInstance<String>()
                        .map { JsonParser.parseString(it).asJsonObject }
                }
                // Without charges this is a plain notification approval, which is also how a
                // cancellation is acknowledged. With charges the order is checked out instead.
                if (charges == null) {
                    vm.api.call("api/notifications/${item.text("id")}/approve", ui.shop, "POST")
                } else {
                    vm.api.call(
                        "api/orders/${item.text("orderId")}/checkout",
                        ui.shop,
                        "POST",
                        charges + ("expectedRevision" to checkoutOrder?.text("revision")),
                    )
                    // Clearing both values closes the checkout sheet only after the post
                    // succeeded; on failure the sheet stays open and shows the error.
                    checkoutNotification = null
                    checkoutOrder = null
                }
                // The handled item is removed from the local list at once, so its card disappears
                // before the refresh below replaces the whole list.
                pending = pending.filterNot { it.text("id") == item.text("id") }
                // onApproved runs right after the server accepts the action, before printing is
                // prepared and before the refresh.
                onApproved()
                if (print) {
                    // Only kitchen tickets get a recoveryId; the print dialog's callback uses it
                    // to delete the saved copy.
                    recoveryId = item.text("id").takeIf { item.text("type") != "Checkout" }
                    // Checkout prints the bill from the order instead of a
                    // kitchen ticket.
                    printKitchen = item.text("type") != "Checkout"
                    // A kitchen ticket is printed from the notification itself. A bill is printed
                    // from the order fetched again here, so it reflects the checkout just posted.
                    val source = if (printKitchen) {
                        item
                    } else {
                        JsonParser.parseString(
                            vm.api.call("api/orders/${item.text("orderId")}", ui.shop),
                        ).asJsonObject
                    }
                    printDocument = receiptDocument(source, settings, printKitchen)
                }
                // This is the plain refresh, not refreshNow, because the lock is already held and
                // the Mutex is not reentrant.
                refresh()
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            failure(exception)
        } finally {
            // approving is reset in finally, so buttons are enabled again after success, failure
            // or cancellation.
            approving = false
        }
    }
}

fun reviewApproval(
    scope: CoroutineScope,
    approvingState: MutableState<Boolean>,
    refreshLock: Mutex,
    vm: WaiterViewModel,
    ui: UiState,
    recovery: SharedPreferences,
    onApproved: () -> Unit,
    savedTicketsState: MutableState<List<JsonObject>>,
    checkoutOrderState: MutableState<JsonObject?>,
    checkoutNotificationState: MutableState<JsonObject?>,
    pendingState: MutableState<List<JsonObject>>,
    recoveryIdState: MutableState<String?>,
    printKitchenState: MutableState<Boolean>,
    settingsState: MutableState<JsonObject?>,
    printDocumentState: MutableState<RestaurantPrintDocument?>,
    errorState: MutableState<String>,
    checkoutPrintState: MutableState<Boolean>,
    item: JsonObject,
    print: Boolean,
) {
    var approving by approvingState
    var checkoutOrder by checkoutOrderState
    var checkoutNotification by checkoutNotificationState
    var checkoutPrint by checkoutPrintState
    fun approve(item: JsonObject, print: Boolean) = approve(
        scope, approvingState, refreshLock, vm, ui, recovery, onApproved,
        savedTicketsState, checkoutOrderState, checkoutNotificationState, pendingState,
        recoveryIdState, printKitchenState, settingsState, printDocumentState, errorState,
        item = item, print = print,
    )
    fun failure(exception: Exception) = failure(vm, errorState, exception)
    // Anything that is not a checkout goes straight to approve, which checks approving itself.
    if (item.text("type") != "Checkout") {
        // Kitchen approval has no checkout charges to review.
        approve(item, print)
        return
    }
    // Checkouts share the approving flag, so no other action can start while the order is loading.
    if (approving) return
    approving = true
    scope.launch {
        try {
            // The order is fetched without the Mutex, because nothing here touches pending or
            // settings.
            checkoutOrder = JsonParser.parseString(
                vm.api.call("api/orders/${item.text("orderId")}", ui.shop),
            ).asJsonObject
            // checkoutPrint is stored before checkoutNotification, which together with the order
            // makes the checkout sheet appear, so the sheet opens with the right print choice. On
            // failure none of the three are set and the sheet does not open.
            checkoutPrint = print
            checkoutNotification = item
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            failure(exception)
        } finally {
            approving = false
        }
    }
}

/**
 * Turns auto-approve on or off on the server, then reloads settings so the switch shows the
 * server's state instead of the tapped one.
 */
fun setAutoApprove(
    scope: CoroutineScope,
    approvingState: MutableState<Boolean>,
    refreshLock: Mutex,
    vm: WaiterViewModel,
    ui: UiState,
    onApproved: () -> Unit,
    pendingState: MutableState<List<JsonObject>>,
    settingsState: MutableState<JsonObject?>,
    errorState: MutableState<String>,
    enabled: Boolean,
) {
    var approving by approvingState
    suspend fun refresh() = refresh(vm, ui, pendingState, settingsState, errorState)
    fun failure(exception: Exception) = failure(vm, errorState, exception)
    if (approving) return
    approving = true
    scope.launch {
        try {
            refreshLock.withLock {
                // The body is a map with one "enabled" entry, sent with PUT while the lock is held
                // so no poll can overwrite settings between the write and the reload.
                vm.api.call(
                    "api/settings/auto-approve",
                    ui.shop,
                    "PUT",
                    mapOf("enabled" to enabled),
                )
                // The switch reads autoApprove from settings, so it moves only once this refresh
                // succeeds; on failure it stays in its old position and the error is shown.
                refresh()
                // onApproved is called after the toggle as well, since turning auto-approve on can
                // change which orders are pending.
                onApproved()
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            failure(exception)
        } finally {
            approving = false
        }
    }
}

/**
 * Edits the charges for one checkout and returns them as a map of numbers; it posts nothing
 * itself.
 */
@Composable
private fun NotificationCheckoutSheet(
    order: JsonObject,
    settings: JsonObject?,
    busy: Boolean,
    error: String,
    print: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (Map<String, Double>) -> Unit,
) {
    // isTakeaway is compared as text, so only the exact value "true" counts as takeaway.
    val takeaway = order.text("isTakeaway") == "true"
    // Each field is remembered per order, so opening a different order resets the drafts; blank
    // values start as "0".
    val tableState = remember(order) { mutableStateOf(order.text("tableCharge").ifBlank { "0" }) }
    var table by tableState
    val serviceState = remember(order) { mutableStateOf(order.text("serviceCharge").ifBlank { "0" }) }
    var service by serviceState
    val deliveryState = remember(order) { mutableStateOf(order.text("deliveryFee").ifBlank { "0" }) }
    var delivery by deliveryState
    val discountState = remember(order) { mutableStateOf(order.text("discountPercent").ifBlank { "0" }) }
    var discount by discountState
    // The tax rate comes from the shop settings, not the order, and falls back to "0" when
    // settings are missing or the rate is blank.
    val taxState = remember(order) { mutableStateOf(settings?.text("taxRate")?.takeIf(String::isNotBlank) ?: "0") }
    var tax by taxState
    // Text that does not parse becomes NaN, so valid fails and the total shows as NaN. For dine-in
    // orders the delivery fee is forced to 0.0 whatever was typed.
    val draft = buildMap {
        put("tableCharge", table.toDoubleOrNull() ?: Double.NaN)
        put("serviceCharge", service.toDoubleOrNull() ?: Double.NaN)
        put("deliveryFee", if (takeaway) delivery.toDoubleOrNull() ?: Double.NaN else 0.0)
        put("discountPercent", discount.toDoubleOrNull() ?: Double.NaN)
        put("taxRate", tax.toDoubleOrNull() ?: Double.NaN)
    }
    // Every value must be finite and non-negative, and discount and tax must be at most 100; for
    // example, a discount of "150" or "-1" disables the button.
    val valid = draft.values.all { it.isFinite() && it >= 0 } &&
        draft.getValue("discountPercent") <= 100 && draft.getValue("taxRate") <= 100
    // Item subtotals and expense amounts are summed as text parsed to numbers. Unparsable entries
    // and missing arrays count as 0.
    val subtotal = order.getAsJsonArray("orderItems")?.sumOf { it.asJsonObject.text("subtotal").toDoubleOrNull() ?: 0.0 } ?: 0.0
    val expenses = order.getAsJsonArray("expenses")?.sumOf { it.asJsonObject.text("amount").toDoubleOrNull() ?: 0.0 } ?: 0.0
    // Example: subtotal 40 with 10% discount gives 36; adding expenses 2, table 3, service 4 and
    // delivery 0 gives 45. The tax rate is not part of this figure.
    val computedTotal = (1 - draft.getValue("discountPercent") / 100) * subtotal + expenses +
        draft.getValue("tableCharge") + draft.getValue("serviceCharge") + draft.getValue("deliveryFee")

    // Plain fields and button label, not shown: the sheet draws NotificationCheckoutSheetContent and
    // ApproveButtonContent.
    @Composable
    fun ColumnScope.Fields() {
        Text("Subtotal: %.2f".format(subtotal), color = Color.Gray)
        OutlinedTextField(table, { table = it }, label = { Text("Table charge") })
        OutlinedTextField(service, { service = it }, label = { Text("Service charge") })
        OutlinedTextField(tax, { tax = it }, label = { Text("Tax rate (%)") })
        if (takeaway) OutlinedTextField(delivery, { delivery = it }, label = { Text("Delivery fee") })
        OutlinedTextField(discount, { discount = it }, label = { Text("Discount (%)") })
        if (!valid) Text("Enter valid charges.", color = Color.Red)
        Text("Total: %.2f".format(computedTotal), fontWeight = FontWeight.Bold)
        if (error.isNotEmpty()) Text(error, color = Color.Red)
    }

    @Composable
    fun Label() {
        Text(if (print) "CHECKOUT & PRINT" else "COMPLETE CHECKOUT")
    }

    // The content gets the state holders themselves, so its fields edit the same drafts that
    // draft, valid and computedTotal are computed from during recomposition.
    FormSheet(
        title = if (takeaway) "Takeaway checkout" else "Checkout · Table ${order.text("tableNumber")}",
        busy = busy,
        onDismiss = onDismiss,
        content = {
            NotificationCheckoutSheetContent(
                tableState, serviceState, takeaway, deliveryState, discountState, taxState, subtotal, valid, settings, computedTotal, draft, error,
            )()
        },
    ) {
        // Confirming sends the draft map, taxRate included, and approve adds expectedRevision
        // before posting; busy keeps the button disabled while the post runs.
        Button(
            enabled = valid && !busy,
            onClick = { onConfirm(draft) },
        ) {
            with(ApproveButtonContent(print)) { Content() }
        }
    }
}
