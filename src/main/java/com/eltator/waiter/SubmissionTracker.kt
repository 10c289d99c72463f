/*
 * Gives one request ID per fingerprint, reused until confirm removes it; clear drops every pending
 * ID.
 */
package com.eltator.waiter

import java.util.LinkedHashMap
import java.util.UUID

class SubmissionTracker {
    private val pending = LinkedHashMap<String, String>()
    fun requestId(fingerprint: String): String = pending.getOrPut(fingerprint) { UUID.randomUUID().toString() }
    fun confirm(fingerprint: String) { pending.remove(fingerprint) }
    fun clear() = pending.clear()
}
