/*
 * Builds a SavedSessionStore for Android. The session is kept encrypted in an AtomicFile under the
 * no-backup files directory, and the AES key lives in the Android Keystore, which creates it on
 * first use.
 */
package com.eltator.waiter

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile

import java.io.File
import java.security.KeyStore

import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * A null profile maps to the fixed cloud identity. Otherwise both serverId and fingerprint are
 * embedded, so a change to either gives a different string.
 */
fun sessionServerIdentity(serverProfile: ServerProfile?): String = serverProfile
    ?.let { profile -> "local:${profile.serverId}:${profile.fingerprint}" }
    ?: "cloud:https://restaurant-api.example"

fun androidSessionStore(context: Context): SavedSessionStore {
    val file = AtomicFile(File(context.noBackupFilesDir, "staff-session.enc"))
    return SavedSessionStore(
        object : SessionBytes {
            // Checking the .bak name as well lets readFully recover data left by an interrupted
            // write. With neither file present it returns null, which means no saved session.
            override fun read(): ByteArray? = if (file.baseFile.exists() || File("${file.baseFile.path}.bak").exists()) file.readFully() else null
            override fun write(bytes: ByteArray) {
                val output = file.startWrite()
                try {
                    output.write(bytes)
                    file.finishWrite(output)
                } catch (error: Exception) {
                    // failWrite discards the partial output so the previous file stays intact, and
                    // the error is rethrown to the caller.
                    file.failWrite(output)
                    throw error
                }
            }
            override fun clear() = file.delete()
        }
    ) {
        // Reuse the Keystore key if present, otherwise create it.
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.let { store ->
            (store.getKey("versa.waiter.session.v1", null) as? SecretKey) ?: KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
            ).apply {
                // GCM with no padding matches the cipher string SavedSessionStore uses. Randomized
                // encryption makes the Keystore choose the IV, which is why save reads cipher.iv
                // instead of passing one.
                init(
                    KeyGenParameterSpec.Builder(
                        "versa.waiter.session.v1",
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                    )
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(true)
                        .build()
                )
            }.generateKey()
        }
    }
}
