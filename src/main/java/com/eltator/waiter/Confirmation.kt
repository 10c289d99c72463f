package com.eltator.waiter

/**
 * A request that runs only after the user confirms message; path is relative to "api/".
 */
data class Confirmation(
    val message: String,
    val path: String,
    val method: String,
    val body: Any? = null,
)
