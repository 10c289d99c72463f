/*
 * Draws a date filter's row content: a calendar icon, a 7 dp gap, then a label for the chosen
 * date. An instance is itself a RowScope composable lambda, so it can be passed straight in as row
 * content.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The caller supplies today, so which date counts as "Today" never depends on the device clock
 * here.
 */
class BusinessDateFilterRowContent(
    private val date: LocalDate,
    private val today: LocalDate
) : @Composable (RowScope) -> Unit {
    @Composable
    override operator fun invoke(scope: RowScope) {
        Icon(
            imageVector = Icons.Default.CalendarToday,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(7.dp))
        Text(
            if (date == today) "Today" else {
                date.format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.getDefault()))
            }
        )
    }
}
