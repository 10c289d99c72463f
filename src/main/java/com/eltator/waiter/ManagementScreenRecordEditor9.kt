package com.eltator.waiter

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun ManagementScreenRecordEditor9(
    showCounterForm: androidx.compose.runtime.MutableState<Boolean>,
    working: androidx.compose.runtime.MutableState<Boolean>
) {
    // Disabled while working, so the form stays open until the create finishes.
    TextButton(
        enabled = !working.value, onClick = { showCounterForm.value = false }
    ) { Text("Cancel") }
}
