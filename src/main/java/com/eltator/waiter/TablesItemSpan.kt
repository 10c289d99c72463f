/*
 * Adapts a per-Table span function to the index-based signature a lazy grid expects, finding the
 * table by position and passing the scope through.
 */
package com.eltator.waiter

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class TablesItemSpan(
    private val span: (LazyGridItemSpanScope, Table) -> GridItemSpan,
    private val items: List<Table>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, this.items[index])
}
