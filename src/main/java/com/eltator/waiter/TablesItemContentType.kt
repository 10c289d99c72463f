/*
 * Adapts a per-Table content-type function to the index-based form a lazy grid expects.
 */
package com.eltator.waiter

private class TablesItemContentType(
    private val contentType: (Table) -> Any?,
    private val items: List<Table>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(this.items[index])
}
