package com.eltator.waiter

// LazyGridScope.items(contentType=…): content-type slot for one menu cell.
private class MenuItemContentTypeLambda(
    private val contentType: (MenuItem) -> Any?,
    private val items: List<MenuItem>,
) : (Int) -> Any? {
    /**
     * Turns the grid index into its MenuItem; a null content type passes through.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
