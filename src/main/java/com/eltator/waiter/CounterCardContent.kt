package com.eltator.waiter

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Body of one counter card: the counter's name and how many menu items it holds, both in the
 * card's accent colour.
 */
@Composable
internal fun CounterCardContent(accent: Color, groupName: String, groupItems: List<MenuItem>) {
    Column(Modifier.padding(16.dp).fillMaxWidth()) {
        Text(groupName, maxLines = 2, fontWeight = FontWeight.Bold, color = accent)
        Spacer(Modifier.height(6.dp))
        Text("${groupItems.size} items", color = accent, fontWeight = FontWeight.Bold)
    }
}
