/*
 * Opens a print document in LAN Print at the current paper setting, reporting failures through the
 * shared message state and clearing the busy flag however the call ends.
 */
package com.eltator.waiter

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun printReceiptInLan(
    context: Context,
    document: RestaurantPrintDocument,
    paper: MutableIntState,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        openReceiptInLanPrint(context, document, paper.intValue)
    } catch (caught: CancellationException) {
        // Rethrown so coroutine cancellation propagates rather than appearing as an error message.
        throw caught
    } catch (caught: Exception) {
        message.value = caught.message ?: "Could not open the receipt in LAN Print."
    } finally {
        // Runs after success, failure or cancellation.
        busy.value = false
    }
}
