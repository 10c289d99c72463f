/*
 * Bundles one saved ticket with the screen's shared state holders into a no-argument callable that
 * runs approve on that ticket with printing requested. The holders are captured once, and because
 * they are MutableState references, each invoke sees their current values.
 */
package com.eltator.waiter

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * As a () -> Unit, an instance can be passed to anything that takes a plain callback.
 */
internal class RecoverApprovalAction(
    private val ticket: JsonObject,
    private val scope: CoroutineScope,
    private val approving: MutableState<Boolean>,
    private val mutex: Mutex,
    private val vm: WaiterViewModel,
    private val ui: UiState,
    private val recovery: SharedPreferences,
    private val onApproved: () -> Unit,
    private val savedTickets: MutableState<List<JsonObject>>,
    private val checkoutOrder: MutableState<JsonObject?>,
    private val checkoutNotification: MutableState<JsonObject?>,
    private val pending: MutableState<List<JsonObject>>,
    private val recoveryId: MutableState<String?>,
    private val printKitchen: MutableState<Boolean>,
    private val settings: MutableState<JsonObject?>,
    private val printDocument: MutableState<RestaurantPrintDocument?>,
    private val error: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The ticket goes in as item, and print is always true.
        approve(
            scope, approving, mutex, vm, ui, recovery, onApproved,
            savedTickets, checkoutOrder, checkoutNotification, pending,
            recoveryId, printKitchen, settings, printDocument, error,
            item = ticket, print = true
        )
    }
}
