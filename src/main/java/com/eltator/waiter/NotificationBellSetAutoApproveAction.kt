/*
 * Wraps setAutoApprove as a (Boolean) -> Unit so a toggle's change callback can pass its new value
 * straight through. It carries the shared scope, approving flag, mutex, state holders and the
 * onApproved callback.
 */
package com.eltator.waiter

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

class NotificationBellSetAutoApproveAction(
    private val scope: CoroutineScope,
    private val approving: MutableState<Boolean>,
    private val mutex: Mutex,
    private val vm: WaiterViewModel,
    private val ui: UiState,
    private val onApproved: () -> Unit,
    private val pending: MutableState<List<JsonObject>>,
    private val settings: MutableState<JsonObject?>,
    private val error: MutableState<String>,
) : (Boolean) -> Unit {
    /**
     * The new value is passed last, after the captured arguments. Unlike the refresh action, no
     * loading flag is handed over.
     */
    override fun invoke(value: Boolean) {
        setAutoApprove(
            scope,
            approving,
            mutex,
            vm,
            ui,
            onApproved,
            pending,
            settings,
            error,
            value,
        )
    }
}
