/*
 * Function object that ignores its argument and always returns null.
 */
package com.eltator.waiter

private object MenuItemNullKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
