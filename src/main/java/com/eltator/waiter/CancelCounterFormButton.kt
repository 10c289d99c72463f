/*
 * Renders a Cancel button that hides the counter form by clearing its shared flag, and is disabled
 * while a request is running.
 */
package com.eltator.waiter

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun CancelCounterFormButton(
    showCounterForm: MutableState<Boolean>,
    working: MutableState<Boolean>
) {
    TextButton(
        enabled = !working.value, onClick = { showCounterForm.value = false }
    ) { Text("Cancel") }
}
