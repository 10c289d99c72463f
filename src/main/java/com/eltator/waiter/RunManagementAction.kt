/*
 * Runs a suspend management call after clearing the error. On failure it shows the exception's
 * message, or a default, and logs out on a 401 ApiException. It resets busy on every exit.
 */
package com.eltator.waiter

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

suspend fun runManagementAction(
    action: suspend () -> Unit,
    vm: WaiterViewModel,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    error.value = ""
    try {
        action()
    } catch (cancellation: CancellationException) {
        // Cancellation is rethrown, not reported as an error.
        throw cancellation
    } catch (exception: Exception) {
        if (exception is ApiException && exception.status == 401) {
            vm.logout()
        }
        error.value = exception.message ?: "Request failed."
    } finally {
        busy.value = false
    }
}
