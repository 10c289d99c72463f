/*
 * Runs an endless polling loop that reloads data through refresh. It shares the loading and
 * approving flags and the mutex with the manual refresh and auto-approve actions, so loads are
 * serialized among holders of the lock.
 */
package com.eltator.waiter

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Reloads pending requests every 4 seconds unless a load or an approval is already running.
suspend fun notificationBellPoller(
    mutex: Mutex,
    approving: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    vm: WaiterViewModel,
    ui: UiState,
    pending: MutableState<List<JsonObject>>,
    settings: MutableState<JsonObject?>,
    error: MutableState<String>,
) {
    while (true) {
        // A busy tick is skipped rather than queued, and the loop still waits the full delay.
        if (!approving.value && !loading.value) {
            // Set before locking so that other callers checking the flag back off.
            loading.value = true
            try {
                mutex.withLock {
                    refresh(vm, ui, pending, settings, error)
                }
            } catch (cancellation: CancellationException) {
                // Rethrown so that cancelling the coroutine ends the loop instead of being
                // reported as a failure.
                throw cancellation
            } catch (e: Exception) {
                failure(vm, error, e)
            } finally {
                // Cleared on every exit path; if it stayed true, later ticks would never load
                // again.
                loading.value = false
            }
        }
        // The wait starts after each attempt ends, so ticks are spaced 4 seconds plus the load
        // time.
        delay(4_000)
    }
}
