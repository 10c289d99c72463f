package com.eltator.waiter

// LazyGridScope.items(contentType=…): content-type slot for one counter card.
private class CounterContentTypeLambda(
    private val contentType: (Int) -> Any?,
    private val items: List<Int>,
) : (Int) -> Any? {
    /**
     * Turns the grid index into its counter id; a null content type passes through.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
