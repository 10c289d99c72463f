/*
 * Draws the bell's badge: the number of pending requests, or a "!" when nothing is pending but an
 * error message is set, and nothing otherwise.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Badge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

@Composable
fun BoxScope.NotificationBellBadgeContent(
    pending: MutableState<List<JsonObject>>,
    error: MutableState<String>,
) {
    if (pending.value.isNotEmpty()) {
        Badge {
            // The count is capped for display, so 150 pending shows "99+" and 7 shows "7".
            Text(if (pending.value.size > 99) "99+" else pending.value.size.toString())
        }
    } else if (error.value.isNotBlank()) {
        Badge { Text("!") }
    }
}
