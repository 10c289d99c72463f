/*
 * Turns a span function over counter ids into one indexed by grid position: each index is looked
 * up in items before span is called with the scope.
 */
package com.eltator.waiter

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// LazyGridScope.items(span=…): column span for one counter card.
private class CounterSpanLambda(
    private val span: (LazyGridItemSpanScope, Int) -> GridItemSpan,
    private val items: List<Int>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
