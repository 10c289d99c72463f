package com.eltator.waiter

import androidx.compose.ui.graphics.Color

/** Text colour of destructive menu entries, such as Remove. */
val StatusRed = Color(0xFFB91C1C)

/** Tint behind an entry that needs attention, such as Adjust on a low-stock item. */
val AttentionRed = Color(0xFFDC2626)
