package com.eltator.waiter

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Colours of the management sheets and the dashboard's sold section. */
internal val Blue = Color(0xFF1565C0)
internal val MediumBlue = Color(0xFF1E88E5)
internal val SoftBlue = Color(0xFFE3EEFB)
internal val Line = Color(0xFFE5E9EF)
internal val suggestedColor = Color(0xFF596377)
internal val attention = Color(0xFFB45309)

/** Rank tints of the sold section: first place first; ranks past the end use Blue. */
internal val soldMenuPrimaryTints = listOf(Color(0xFF1565C0), Color(0xFF00796B), Color(0xFF6A1B9A), Color(0xFFC2410C), Color(0xFF087F5B))

/** The rounded shape of form fields and their buttons. */
internal fun fieldShape() = RoundedCornerShape(12.dp)
