/*
 * Shows a record's todaySoldMenuTotal field as an amber label, with " items sold" appended to
 * whatever the text helper returns for that field.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.google.gson.JsonObject

internal class DashboardRecordLabel(private val record: JsonObject) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The padding gives the label room inside its container, and the text uses the theme's
        // medium label style.
        Text(
            text = "${text(record, "todaySoldMenuTotal")} items sold",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
            color = Color(0xFF9A5700),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
