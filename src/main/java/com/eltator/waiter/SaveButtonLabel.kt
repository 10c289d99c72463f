package com.eltator.waiter

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
fun RowScope.SaveButtonLabel(busy: Boolean) {
    // Any busy state shows "Saving…".
    Text(if (busy) "Saving…" else "Save")
}
