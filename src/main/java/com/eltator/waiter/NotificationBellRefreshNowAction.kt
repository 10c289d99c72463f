/*
 * Wraps refreshNow as a no-argument function object so a UI callback can trigger an immediate
 * reload. It carries the same shared flags, mutex and state holders that the poller uses.
 */
package com.eltator.waiter

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

class NotificationBellRefreshNowAction(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val approving: MutableState<Boolean>,
    private val mutex: Mutex,
    private val vm: WaiterViewModel,
    private val ui: UiState,
    private val pending: MutableState<List<JsonObject>>,
    private val settings: MutableState<JsonObject?>,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Each call forwards the same captured arguments unchanged.
        refreshNow(scope, loading, approving, mutex, vm, ui, pending, settings, error)
    }
}
