package com.eltator.waiter

// LazyGridScope.items key lambda: select the stable counter key for one bound row.
private class CounterKeyLambda(
    private val key: (Int) -> Any,
    private val items: List<Int>,
) : (Int) -> Any {
    /**
     * Turns the grid index into its counter id before applying key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
