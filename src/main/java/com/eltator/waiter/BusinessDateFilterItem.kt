/*
 * Shows the business-date filter as one lazy-grid cell, passing it the current date, the busy flag
 * and a date-change callback. The callback writes two shared states, the date and the filter, so
 * code reading either one sees the new date take effect.
 */
package com.eltator.waiter

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.time.LocalDate

internal class BusinessDateFilterItem(
    private val selectedBusinessDate: MutableState<LocalDate>,
    private val selectedFilter: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope) {
        // The callback is remembered with the two state holders as keys, so it is built again only
        // when a different holder is passed in.
        BusinessDateFilter(
            selectedBusinessDate.value,
            busy.value,
            remember(selectedBusinessDate, selectedFilter) {
                { date: LocalDate ->
                    selectedBusinessDate.value = date
                    // Changing the business date resets the filter.
                    selectedFilter.value = "All"
                }
            },
        )
    }
}
