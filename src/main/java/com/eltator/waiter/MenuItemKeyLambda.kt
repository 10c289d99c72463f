package com.eltator.waiter

// LazyGridScope.items key lambda: select the stable menu-item key for one bound row.
private class MenuItemKeyLambda(
    private val key: (MenuItem) -> Any,
    private val items: List<MenuItem>,
) : (Int) -> Any {
    /**
     * Turns the grid index into its MenuItem before applying key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
