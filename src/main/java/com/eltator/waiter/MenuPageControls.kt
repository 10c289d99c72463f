/*
 * Draws the Previous and Next buttons of the paged menu list around a current-page label, reading
 * the page number and the total count from int states shared with reload. Pages are 1-based,
 * matching the offset reload computes. The buttons only change menuPage, and both are disabled
 * while busy is set.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class MenuPageControls(
    private val menuPageSize: Int,
    private val menuTotalCount: MutableIntState,
    private val menuPage: MutableIntState,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope) {
        // Page count rounded up so a partial last page still counts.
        val totalPages = (menuTotalCount.intValue + menuPageSize - 1) / menuPageSize
        // For example, 45 items at 20 per page give (45 + 19) / 20 = 3 pages. A total of 0 gives 0
        // pages, so the label reads 1 / 0 and Next stays disabled.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The lambda reads intValue at click time, so it needs rebuilding only if a different
            // state object is passed in.
            val onPrevious = remember(menuPage) { { menuPage.intValue = menuPage.intValue - 1 } }
            // Enabled only above page 1, so this button never takes the page below 1.
            OutlinedButton(
                onClick = onPrevious,
                enabled = !busy.value && menuPage.intValue > 1,
            ) {
                Text("Previous")
            }
            Text("${menuPage.intValue} / $totalPages", Modifier.padding(horizontal = 16.dp))
            val onNext = remember(menuPage) { { menuPage.intValue = menuPage.intValue + 1 } }
            // Enabled only below totalPages, so Next cannot move past the last page.
            OutlinedButton(
                onClick = onNext,
                enabled = !busy.value && menuPage.intValue < totalPages,
            ) {
                Text("Next")
            }
        }
    }
}
