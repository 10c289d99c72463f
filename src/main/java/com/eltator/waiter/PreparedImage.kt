/*
 * Holds image bytes with their MIME type; equality compares array references.
 */
package com.eltator.waiter

data class PreparedImage(val bytes: ByteArray, val mime: String)
