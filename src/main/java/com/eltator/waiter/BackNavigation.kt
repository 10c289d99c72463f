package com.eltator.waiter

/**
 * What the system back button does in WaiterApp, as chosen by backNavigation.
 */
enum class BackNavigation {
    CLOSE_TABLE,
    OPEN_TABLE_SERVICE,
    CONFIRM_EXIT
}
