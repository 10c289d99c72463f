/*
 * Scrolls the grid back to its first item, but only while Menu is shown.
 */
package com.eltator.waiter

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState

private suspend fun scrollMenuToTop(gridState: LazyGridState, module: MutableState<ManagementModule>) { if (module.value.title == "Menu") gridState.scrollToItem(0) }
