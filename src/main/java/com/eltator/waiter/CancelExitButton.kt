/*
 * Draws a Cancel text button that, when tapped, sets the caller-owned confirmExit state back to
 * false.
 */
package com.eltator.waiter

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class CancelExitButton(private val confirmExit: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = { confirmExit.value = false }) { Text("Cancel") }
    }
}
