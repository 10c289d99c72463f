/*
 * Turns a span function over menu items into one indexed by grid position: each index is looked up
 * in items, then passed to span with the scope.
 */
package com.eltator.waiter

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// LazyGridScope.items(span=…): column span for one menu cell.
private class MenuItemSpanLambda(
    private val span: (LazyGridItemSpanScope, MenuItem) -> GridItemSpan,
    private val items: List<MenuItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
