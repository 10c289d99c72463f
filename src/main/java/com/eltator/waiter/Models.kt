package com.eltator.waiter

// Finds a menu item by its exact barcode (trimmed, case-insensitive). Returns null if the
// input is empty or nothing matches. Items with a blank barcode never match.
fun findMenuItemByBarcode(menu: List<MenuItem>, input: String): MenuItem? {
    // Only the input is trimmed; a stored barcode with spaces, like " 0042", never matches.
    val normalized = input.trim()
    if (normalized.isEmpty()) return null
    // If several items share a barcode, the first in menu order wins. The blank check keeps items
    // without a barcode out.
    return menu.firstOrNull { it.barcode.isNotBlank() && it.barcode.equals(normalized, ignoreCase = true) }
}

// Role checks compare the role string case-insensitively against "Admin", "Manager",
// "Cashier" and "Waiter".

// Admin or Manager.
val Staff.canManage: Boolean
    get() = role.equals("Admin", ignoreCase = true) || role.equals("Manager", ignoreCase = true)

// Anyone who can manage, plus Cashier.
val Staff.canCashier: Boolean
    get() = canManage || role.equals("Cashier", ignoreCase = true)

// Anyone with cashier rights, plus Waiter.
val Staff.canUseApp: Boolean
    get() = canCashier
        || role.equals("Waiter", ignoreCase = true)

// True only if there is at least one order and every order has been paid and has a status
// of "inprogress", "ready" or "served".
fun canReleasePaidTable(orders: List<Order>): Boolean = orders.isNotEmpty() && orders.all { o ->
    !o.paidAt.isNullOrBlank() && o.status.lowercase() in setOf("inprogress", "ready", "served")
}
