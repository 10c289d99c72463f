/*
 * Stores and reloads one session as raw bytes, where read may give null.
 */
package com.eltator.waiter

import java.io.IOException

interface SessionBytes {
    @Throws(IOException::class)
    fun read(): ByteArray?

    @Throws(IOException::class)
    fun write(bytes: ByteArray)

    fun clear()
}
