/*
 * Draws the bell icon and gives it a description that accessibility tools read aloud, including
 * how many requests are pending.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

@Composable
fun BoxScope.NotificationBellBadgedBoxIcon(
    pending: MutableState<List<JsonObject>>,
) {
    // The description uses the full count with no cap, for example "Notifications, 150 pending
    // requests".
    Icon(
        Icons.Default.Notifications,
        "Notifications, ${pending.value.size} pending requests",
    )
}
