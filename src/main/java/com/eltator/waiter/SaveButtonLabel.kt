package com.eltator.waiter

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
fun RowScope.SaveButtonLabel(disabled: Boolean) {
    // Any disabled state shows "Saving…".
    Text(if (disabled) "Saving…" else "Save")
}
