/*
 * Describes a server read from a QR code and checks its fields; parse reads JSON of at most 4096
 * characters through Gson and then validates it in pairing mode, while validate alone can be
 * called with pairing false to skip the token and expiry checks.
 */
package com.eltator.waiter

import com.google.gson.Gson
import okhttp3.HttpUrl.Companion.toHttpUrl
import java.util.UUID

data class ServerProfile(
    val v: Int = 1,
    val serverId: String = "",
    val shopId: String = "",
    val endpoint: String = "",
    val fingerprint: String = "",
    val token: String = "",
    val expiresAt: Long = 0
) {
    /**
     * Returns the same instance so it can chain after parsing, and each failed require throws
     * IllegalArgumentException with a message for the user.
     */
    fun validate(pairing: Boolean = false): ServerProfile {
        require(v == 1) { "This server QR version is not supported. Update the app." }
        require(runCatching { UUID.fromString(serverId) }.isSuccess) { "Invalid server QR." }
        require(Regex("[A-Za-z0-9_]{1,50}").matches(shopId)) { "Invalid server QR." }
        // toHttpUrl throws on a malformed endpoint, and the host must be an IPv4 literal, so any
        // hostname fails privateAddress.
        val url = endpoint.toHttpUrl()
        require(url.scheme == "https" && url.encodedPath == "/" && url.query == null && url.fragment == null &&
            url.username.isEmpty() && url.password.isEmpty() && privateAddress(url.host)) {
            "The server must use a private LAN HTTPS address."
        }
        require(Regex("[a-f0-9]{64}").matches(fingerprint)) { "Invalid server certificate fingerprint." }
        if (pairing) {
            // expiresAt is in epoch seconds: at 1700000000000 ms it must exceed 1700000000.
            require(Regex("[a-f0-9]{64}").matches(token) && expiresAt > System.currentTimeMillis() / 1000) {
                "This QR has expired. Generate a new QR on the PC. Check the tablet's clock too."
            }
        }
        return this
    }
    companion object {
        fun parse(value: String): ServerProfile {
            require(value.length <= 4096)
            return Gson().fromJson(value, ServerProfile::class.java).validate(pairing = true)
        }

        // Accepts only IPv4 literals in the 10/8, 172.16/12 and 192.168/16 ranges.
        fun privateAddress(host: String): Boolean {
            val parts = host.split('.').map { it.toIntOrNull() ?: return false }
            if (parts.size != 4 || parts.any { it !in 0..255 }) return false
            return parts[0] == 10 || (parts[0] == 172 && parts[1] in 16..31) ||
                (parts[0] == 192 && parts[1] == 168)
        }
    }
}
