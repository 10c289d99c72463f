/*
 * Encrypts a SavedSession as JSON with AES-GCM and passes the framed bytes to a SessionBytes
 * backend. restore decrypts, validates and checks the server, wiping storage on any mismatch or
 * error. The key lambda is called on every save and restore.
 */
package com.eltator.waiter

import com.google.gson.Gson

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SavedSessionStore(
    private val bytes: SessionBytes,
    private val key: () -> SecretKey
) {
    private val gson = Gson()
    /**
     * Used as additional authenticated data, so a blob sealed under another label fails
     * decryption.
     */
    private val aad = "Versa waiter saved session v1".toByteArray()

    fun save(session: SavedSession) {
        require(valid(session)) { "Cannot remember an invalid staff session." }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, key())
            updateAAD(aad)
        }
        // The avatar is dropped before encryption, so restored sessions carry no avatar.
        val envelope = session.copy(staff = session.staff.copy(avatar = null))
        val encrypted = cipher.doFinal(gson.toJson(envelope).toByteArray())
        val iv = cipher.iv
        // Layout: version byte, IV length, IV, ciphertext.
        bytes.write(byteArrayOf(1, iv.size.toByte()) + iv + encrypted)
    }

    fun restore(server: String): SavedSession? = try {
        val source = bytes.read() ?: return null
        // 30 bytes is the smallest possible blob: 2 header bytes, a 12-byte IV and the 16-byte GCM
        // tag from the 128-bit tag length.
        require(source.size in 30..65_536 && source[0].toInt() == 1 && source[1].toInt() == 12)
        val iv = source.copyOfRange(2, 14)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, iv))
            updateAAD(aad)
        }
        val decoded = gson.fromJson(
            String(cipher.doFinal(source.copyOfRange(14, source.size))),
            SavedSession::class.java
        )
        // A session for a different server is deleted, not kept for later.
        if (valid(decoded) && decoded.server == server) decoded
        else {
            clear()
            null
        }
    } catch (error: Exception) {
        // Any failure, whether a bad header, a failed tag check or unparsable JSON, wipes the
        // stored blob and reports no session.
        clear()
        null
    }

    fun clear() = bytes.clear()

    /**
     * Shop must be 1 to 50 letters, digits or underscores, and the same check guards both save and
     * restore.
     */
    private fun valid(session: SavedSession) =
        session.server.isNotBlank() &&
            session.shop.matches(Regex("[A-Za-z0-9_]{1,50}")) &&
            session.token.isNotBlank() &&
            session.staff.id > 0 &&
            session.staff.isActive &&
            session.staff.canUseApp
}
