package com.eltator.waiter

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationBell(vm: WaiterViewModel, ui: UiState, enabled: Boolean = true, onApproved: () -> Unit) {
    // Only cashier-capable staff see the notification bell.
    if (ui.waiter?.canCashier != true) return
    val open = remember { mutableStateOf(false) }
    val pending = remember { mutableStateOf(emptyList<JsonObject>()) }
    // Keyed by shop, so switching shops resets settings to null until the next refresh.
    val settings = remember(ui.shop) { mutableStateOf<JsonObject?>(null) }
    val loading = remember { mutableStateOf(false) }
    val approving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val checkoutOrder = remember { mutableStateOf<JsonObject?>(null) }
    val checkoutNotification = remember { mutableStateOf<JsonObject?>(null) }
    val printDocument = remember { mutableStateOf<RestaurantPrintDocument?>(null) }
    val printKitchen = remember { mutableStateOf(false) }
    val checkoutPrint = remember { mutableStateOf(false) }
    val recoveryId = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val recovery = remember(ui.shop) {
        // One preferences file per shop. Uri.encode keeps the shop value usable in a file name,
        // e.g. "a/b" becomes "a%2Fb".
        context.getSharedPreferences("versa_kitchen_recovery_" + Uri.encode(ui.shop), Context.MODE_PRIVATE)
    }
    // Every string value in the store is one ticket JSON, keyed by notification id.
    val savedTickets = remember(ui.shop) {
        mutableStateOf(
            recovery.all.values.filterIsInstance<String>().map { JsonParser.parseString(it).asJsonObject },
        )
    }
    val refreshLock = remember { Mutex() }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Poll while the lifecycle is at least started; the mutex serializes
    // these polls with the user actions below.
    LaunchedEffect(lifecycleOwner, ui.shop, ui.waiter?.id) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            notificationBellPoller(refreshLock, approving, loading, vm, ui, pending, settings, error)
        }
    }

    IconButton(
        enabled = enabled,
        onClick = {
            open.value = true
            refreshNow(scope, loading, approving, refreshLock, vm, ui, pending, settings, error)
        },
    ) {
        BadgedBox(
            badge = { NotificationBellBadgeContent(pending, error) },
        ) { NotificationBellBadgedBoxIcon(pending) }
    }

    if (open.value) {
        val sheetState = rememberModalBottomSheetState(true)
        // Dismissing is ignored while an action runs.
        ModalBottomSheet({ if (!approving.value) open.value = false }, sheetState = sheetState) {
            NotificationBellSheetContent(
                savedTickets, scope, refreshLock, vm, ui, recovery, onApproved, settings, pending, loading,
                approving, error, open, checkoutOrder, checkoutNotification, recoveryId, printKitchen,
                printDocument, checkoutPrint,
            )
        }
    }

    checkoutNotification.value?.let { notification ->
        checkoutOrder.value?.let { order ->
            NotificationCheckoutSheet(
                order = order,
                settings = settings.value,
                busy = approving.value,
                error = error.value,
                print = checkoutPrint.value,
                onDismiss = {
                    checkoutNotification.value = null
                    checkoutOrder.value = null
                },
                onConfirm = {
                    approve(
                        scope, approving, refreshLock, vm, ui, recovery, onApproved,
                        savedTickets, checkoutOrder, checkoutNotification, pending,
                        recoveryId, printKitchen, settings, printDocument, error,
                        ticket = notification, recover = checkoutPrint.value, charges = it,
                    )
                },
            )
        }
    }

    printDocument.value?.let {
        BluetoothPrintDialog(
            it,
            ui.shop,
            printKitchen.value,
            {
                // Removes the printed ticket from the recovery store.
                recoveryId.value?.let { id -> recovery.edit().remove(id).commit() }
                savedTickets.value = recovery.all.values.filterIsInstance<String>()
                    .map { saved -> JsonParser.parseString(saved).asJsonObject }
            },
            { printDocument.value = null },
        )
    }
}

suspend fun refresh(
    vm: WaiterViewModel,
    ui: UiState,
    pending: MutableState<List<JsonObject>>,
    settings: MutableState<JsonObject?>,
    error: MutableState<String>,
) {
    // pending is assigned before settings is fetched. If the settings call fails, the new list
    // stays and the error comes from failure().
    val list = JsonParser.parseString(vm.api.call("api/notifications", ui.shop)).rows()
    pending.value = list
    val document = JsonParser.parseString(vm.api.call("api/settings", ui.shop))
    settings.value = document.rows().firstOrNull()
    // The error is cleared only after both calls succeed.
    error.value = ""
}

fun failure(vm: WaiterViewModel, error: MutableState<String>, exception: Exception) {
    // A 401 logs the waiter out. Every failure still shows its message, or a fallback if it
    // has none.
    if (exception is ApiException && exception.status == 401) vm.logout()
    error.value = exception.message ?: "Notifications could not be updated."
}

fun refreshNow(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    approving: MutableState<Boolean>,
    refreshLock: Mutex,
    vm: WaiterViewModel,
    ui: UiState,
    pending: MutableState<List<JsonObject>>,
    settings: MutableState<JsonObject?>,
    error: MutableState<String>,
) {
    // Ignores the request while any refresh or action flag is set, so taps cannot stack
    // refreshes.
    if (loading.value || approving.value) return
    scope.launch {
        loading.value = true
        try {
            // Shares the mutex with the background poll and the actions below.
            refreshLock.withLock { refresh(vm, ui, pending, settings, error) }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            failure(vm, error, exception)
        } finally {
            loading.value = false
        }
    }
}

/**
 * Approves a notification. With recover set, a kitchen ticket is first saved to the recovery
 * store and then printed; a checkout prints its bill instead. Charges turn it into a checkout.
 */
fun approve(
    scope: CoroutineScope,
    approving: MutableState<Boolean>,
    refreshLock: Mutex,
    vm: WaiterViewModel,
    ui: UiState,
    recovery: SharedPreferences,
    onApproved: () -> Unit,
    savedTickets: MutableState<List<JsonObject>>,
    checkoutOrder: MutableState<JsonObject?>,
    checkoutNotification: MutableState<JsonObject?>,
    pending: MutableState<List<JsonObject>>,
    recoveryId: MutableState<String?>,
    printKitchen: MutableState<Boolean>,
    settings: MutableState<JsonObject?>,
    printDocument: MutableState<RestaurantPrintDocument?>,
    error: MutableState<String>,
    ticket: JsonObject,
    recover: Boolean,
    charges: Map<String, Double>? = null,
) {
    // approving is set before launching, so a second tap in the same frame is rejected. The
    // finally block always clears it, even on failure.
    if (approving.value) return
    approving.value = true
    scope.launch {
        try {
            // Manual actions use the same mutex as background refreshes.
            refreshLock.withLock {
                // Kitchen print path only. Re-reads the order so a cancelled order fails here,
                // before anything is saved locally or approved on the server.
                if (recover && ticket.text("type") != "Checkout") {
                    val latestOrder = JsonParser.parseString(
                        vm.api.call("api/orders/${ticket.text("orderId")}", ui.shop),
                    ).asJsonObject
                    if (latestOrder.text("status") == "Cancelled") {
                        throw IllegalStateException("This order was cancelled. Review its saved kitchen ticket before printing.")
                    }
                    // Save the kitchen ticket locally before approving so
                    // it can be reprinted if printing fails.
                    if (!recovery.edit().putString(ticket.text("id"), ticket.toString()).commit()) {
                        throw IllegalStateException("Could not save kitchen ticket recovery data.")
                    }
                    savedTickets.value = recovery.all.values.filterIsInstance<String>()
                        .map { JsonParser.parseString(it).asJsonObject }
                }
                if (charges == null) {
                    vm.api.call("api/notifications/${ticket.text("id")}/approve", ui.shop, "POST")
                } else {
                    // The checkout carries the revision of the order fetched in reviewApproval
                    // as expectedRevision. The charge keys come from the sheet's draft.
                    vm.api.call(
                        "api/orders/${ticket.text("orderId")}/checkout",
                        ui.shop,
                        "POST",
                        charges + ("expectedRevision" to checkoutOrder.value?.text("revision")),
                    )
                    // The review sheet closes only after the checkout call succeeds. On
                    // failure it stays open and shows the error.
                    checkoutNotification.value = null
                    checkoutOrder.value = null
                }
                // Drops the item locally first, so the list updates even if the refresh below
                // fails.
                pending.value = pending.value.filterNot { it.text("id") == ticket.text("id") }
                onApproved()
                if (recover) {
                    // Only kitchen tickets were saved to the recovery store. Checkout leaves
                    // recoveryId null, so receipt confirmation removes nothing.
                    recoveryId.value = ticket.text("id").takeIf { ticket.text("type") != "Checkout" }
                    // Checkout prints the bill from the order instead of a
                    // kitchen ticket.
                    printKitchen.value = ticket.text("type") != "Checkout"
                    val source = if (printKitchen.value) {
                        ticket
                    } else {
                        // The bill is read after the checkout call, so it reflects the charges
                        // just posted.
                        JsonParser.parseString(
                            vm.api.call("api/orders/${ticket.text("orderId")}", ui.shop),
                        ).asJsonObject
                    }
                    printDocument.value = receiptDocument(source, settings.value, printKitchen.value)
                }
                // Calls refresh() directly because Mutex is not reentrant: taking refreshLock
                // again here, or going through refreshNow (which returns while approving),
                // would not run the refresh.
                refresh(vm, ui, pending, settings, error)
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            failure(vm, error, exception)
        } finally {
            approving.value = false
        }
    }
}

fun reviewApproval(
    scope: CoroutineScope,
    approving: MutableState<Boolean>,
    refreshLock: Mutex,
    vm: WaiterViewModel,
    ui: UiState,
    recovery: SharedPreferences,
    onApproved: () -> Unit,
    savedTickets: MutableState<List<JsonObject>>,
    checkoutOrder: MutableState<JsonObject?>,
    checkoutNotification: MutableState<JsonObject?>,
    pending: MutableState<List<JsonObject>>,
    recoveryId: MutableState<String?>,
    printKitchen: MutableState<Boolean>,
    settings: MutableState<JsonObject?>,
    printDocument: MutableState<RestaurantPrintDocument?>,
    error: MutableState<String>,
    checkoutPrint: MutableState<Boolean>,
    item: JsonObject,
    recover: Boolean,
) {
    // Only checkout requests go through the review sheet. The order is fetched without the
    // mutex, and approving stays set until the fetch finishes.
    if (item.text("type") != "Checkout") {
        // Kitchen approval has no checkout charges to review.
        approve(
            scope, approving, refreshLock, vm, ui, recovery, onApproved,
            savedTickets, checkoutOrder, checkoutNotification, pending,
            recoveryId, printKitchen, settings, printDocument, error,
            ticket = item, recover = recover,
        )
        return
    }
    if (approving.value) return
    approving.value = true
    scope.launch {
        try {
            checkoutOrder.value = JsonParser.parseString(
                vm.api.call("api/orders/${item.text("orderId")}", ui.shop),
            ).asJsonObject
            checkoutPrint.value = recover
            // Set last: the sheet shows only when both checkoutNotification and
            // checkoutOrder are non-null.
            checkoutNotification.value = item
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            failure(vm, error, exception)
        } finally {
            approving.value = false
        }
    }
}

fun setAutoApprove(
    scope: CoroutineScope,
    approving: MutableState<Boolean>,
    refreshLock: Mutex,
    vm: WaiterViewModel,
    ui: UiState,
    onApproved: () -> Unit,
    pending: MutableState<List<JsonObject>>,
    settings: MutableState<JsonObject?>,
    error: MutableState<String>,
    enabled: Boolean,
) {
    // Shares the approving flag with approve, so toggling is ignored while an approval runs.
    if (approving.value) return
    approving.value = true
    scope.launch {
        try {
            refreshLock.withLock {
                vm.api.call(
                    "api/settings/auto-approve",
                    ui.shop,
                    "PUT",
                    mapOf("enabled" to enabled),
                )
                refresh(vm, ui, pending, settings, error)
                onApproved()
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            failure(vm, error, exception)
        } finally {
            approving.value = false
        }
    }
}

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
    val takeaway = order.text("isTakeaway") == "true"
    // Fields reset when a different order object arrives. A blank server value starts as "0".
    val table = remember(order) { mutableStateOf(order.text("tableCharge").ifBlank { "0" }) }
    val service = remember(order) { mutableStateOf(order.text("serviceCharge").ifBlank { "0" }) }
    val delivery = remember(order) { mutableStateOf(order.text("deliveryFee").ifBlank { "0" }) }
    val discount = remember(order) { mutableStateOf(order.text("discountPercent").ifBlank { "0" }) }
    // The tax rate is prefilled from shop settings, or "0" when settings are missing or blank.
    val tax = remember(order) { mutableStateOf(settings?.text("taxRate")?.takeIf(String::isNotBlank) ?: "0") }
    val draft = buildMap {
        // Unparsable input becomes NaN, which fails the validity check below.
        put("tableCharge", table.value.toDoubleOrNull() ?: Double.NaN)
        put("serviceCharge", service.value.toDoubleOrNull() ?: Double.NaN)
        // Dine-in orders always send a delivery fee of 0, whatever the field held.
        put("deliveryFee", if (takeaway) delivery.value.toDoubleOrNull() ?: Double.NaN else 0.0)
        put("discountPercent", discount.value.toDoubleOrNull() ?: Double.NaN)
        put("taxRate", tax.value.toDoubleOrNull() ?: Double.NaN)
    }
    // Every charge must be finite and non-negative, and both percentages at most 100.
    val valid = draft.values.all { it.isFinite() && it >= 0 } &&
        draft.getValue("discountPercent") <= 100 && draft.getValue("taxRate") <= 100
    // Items or expenses without a parsable amount count as 0.
    val subtotal = order.getAsJsonArray("orderItems")?.sumOf { it.asJsonObject.text("subtotal").toDoubleOrNull() ?: 0.0 } ?: 0.0
    val expenses = order.getAsJsonArray("expenses")?.sumOf { it.asJsonObject.text("amount").toDoubleOrNull() ?: 0.0 } ?: 0.0
    // E.g. subtotal 50, discount 10, expenses 5, table 2, service 3, delivery 0 gives 0.9 × 50 + 5
    // + 2 + 3 = 55.
    val computedTotal = (1 - draft.getValue("discountPercent") / 100) * subtotal + expenses +
        draft.getValue("tableCharge") + draft.getValue("serviceCharge") + draft.getValue("deliveryFee")

    FormSheet(
        title = if (takeaway) "Takeaway checkout" else "Checkout · Table ${order.text("tableNumber")}",
        busy = busy,
        onDismiss = onDismiss,
        content = {
            NotificationCheckoutSheetContent(
                table, service, takeaway, delivery, discount, tax, subtotal, valid, settings, computedTotal, draft, error,
            )()
        },
    ) {
        Button(
            enabled = valid && !busy,
            onClick = { onConfirm(draft) },
        ) {
            with(ApproveButtonContent(print)) { Content() }
        }
    }
}
