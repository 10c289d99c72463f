/*
 * Decides which restaurant server the app talks to: a saved local server profile with a
 * certificate-pinned OkHttpClient, or the cloud URL with a plain client. restore loads the saved
 * profile at startup, and save and select swap profile, pinned client and error state together.
 * baseUrl and apiClient throw while a configuration error is set. pair and rediscover make pinned
 * requests and compare the returned serverId and shopId with the profile. recover runs rediscovery
 * one call at a time and needs restore to have stored a context first.
 */
package com.eltator.waiter

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.IOException
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object ServerConnection {
    // The system property "waiter.cloudUrl" points the app at another cloud server, such as a stand-in on this machine.
    val CloudUrl: String = System.getProperty("waiter.cloudUrl") ?: "https://api.restaurant.example"

    @Volatile var profile: ServerProfile? = null
        private set

    /**
     * Set by restore; recover returns false while it is still null.
     */
    private var applicationContext: Context? = null

    private val discoveryMutex = Mutex()
    // Set while a saved local server could not be restored; blocks API access until a server is selected.
    @Volatile private var configurationError: String? = null
    @Volatile private var localClient: OkHttpClient? = null

    val defaultClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS).callTimeout(30, TimeUnit.SECONDS).build()
    /**
     * The error check comes first, so a failed restore throws here instead of quietly falling back
     * to the cloud.
     */
    val baseUrl get() = configurationError?.let { throw IllegalStateException(it) } ?: profile?.endpoint ?: CloudUrl
    val apiClient get() = configurationError?.let { throw IllegalStateException(it) } ?: localClient ?: defaultClient

    fun restore(context: Context) {
        applicationContext = context.applicationContext
        val saved = context.getSharedPreferences("versa_waiter", Context.MODE_PRIVATE).getString("local_server", null)

        if (saved != null) {
            // Set before parsing, so if fromJson or validate throws, the error stays and API
            // access is blocked; a successful select clears it.
            configurationError =
                "Saved local server is invalid. Re-scan the PC QR or explicitly select Cloud."
            select(Gson().fromJson(saved, ServerProfile::class.java).validate())
            return
        }
        // With no saved server, the cloud URL and default client are used and any earlier error is
        // cleared.
        select(null)
    }

    fun save(context: Context, selected: ServerProfile?) {
        select(selected)
        context.getSharedPreferences("versa_waiter", Context.MODE_PRIVATE).edit().apply {
            // The pairing token is blanked and expiresAt zeroed, so the stored profile never holds
            // the token.
            if (selected == null) remove("local_server") else putString("local_server",
                Gson().toJson(selected.copy(token = "", expiresAt = 0)))
        }.apply()
    }

    private fun select(selected: ServerProfile?) {
        // Builds the client before any field is assigned, so if validate or pinnedClient throws,
        // the previous selection stays intact.
        val client = selected?.validate()?.let(::pinnedClient)
        profile = selected
        localClient = client
        configurationError = null
    }

    // Only URLs on the selected server's origin use the pinned API client.
    fun imageClient(url: String) = if (profile != null && url.toHttpUrl().host == baseUrl.toHttpUrl().host &&
        url.toHttpUrl().port == baseUrl.toHttpUrl().port && url.toHttpUrl().scheme == baseUrl.toHttpUrl().scheme
    ) apiClient else defaultClient

    fun pinnedClient(profile: ServerProfile): OkHttpClient {
        fun matches(certificate: X509Certificate): Boolean {
            // Lowercase hex SHA-256 of the DER-encoded certificate, compared exactly with
            // profile.fingerprint, so an uppercase or colon-separated fingerprint never matches.
            val observed = MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
                .joinToString("") { "%02x".format(it) }
            return observed == profile.fingerprint
        }
        val trust = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                throw CertificateException("Client certificates unsupported")
            }
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
                // Only the leaf certificate is examined; acceptance depends on its validity dates
                // and its fingerprint, not on any issuer chain.
                val certificate = chain?.firstOrNull() ?: throw CertificateException("Missing server certificate")
                certificate.checkValidity()
                if (!matches(certificate)) throw CertificateException("Restaurant server certificate changed. Re-pair at the PC.")
            }
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        val sslContext = SSLContext.getInstance("TLS").apply {
            init(null, arrayOf(trust), null)
        }
        // Shares the default client's timeouts; redirects come back as responses instead of being
        // followed.
        return defaultClient.newBuilder()
            .sslSocketFactory(sslContext.socketFactory, trust)
            .hostnameVerifier { hostname, session ->
                hostname == profile.endpoint.toHttpUrl().host && (
                    session.peerCertificates.firstOrNull() as? X509Certificate)?.let(::matches) == true
            }
            .followRedirects(false).followSslRedirects(false).build()
    }

    /**
     * Does not store anything: after it returns, the caller still has to call save to make the
     * candidate current.
     */
    suspend fun pair(candidate: ServerProfile) = withContext(Dispatchers.IO) {
        candidate.validate(pairing = true)
        val request = Request.Builder().url(candidate.endpoint + "/local/pair")
            .header("X-Pairing-Token", candidate.token)
            .post(ByteArray(0).toRequestBody()).build()
        pinnedClient(candidate).newCall(request).execute().use {
            // Any non-2xx response, including a rejected pairing token, ends pairing here before
            // identity is checked.
            if (!it.isSuccessful) error("Pairing failed. Generate a new QR on the PC and scan again.")
            checkIdentity(it.body?.string().orEmpty(), candidate)
        }
    }

    /**
     * A missing serverId or shopId field, or a non-object body, throws instead of reporting a
     * mismatch.
     */
    private fun checkIdentity(json: String, candidate: ServerProfile) {
        val got = JsonParser.parseString(json).asJsonObject
        if (got["serverId"].asString != candidate.serverId ||
            got["shopId"].asString != candidate.shopId)
            error("This is a different restaurant server.")
    }

    /**
     * Looks up the current server's serverId on the network and keeps the old fingerprint, so the
     * new endpoint must present the same certificate.
     */
    suspend fun rediscover(context: Context): Boolean {
        val old = profile ?: return false
        val found = LocalServerDiscovery.find(context, old.serverId) ?: return false
        val replacement = old.copy(endpoint = found).validate()
        return withContext(Dispatchers.IO) {
            try {
                pinnedClient(replacement).newCall(
                    Request.Builder().url(found + "/local/identity").build()
                ).execute().use {
                    if (!it.isSuccessful) return@withContext false
                    checkIdentity(it.body?.string().orEmpty(), replacement)
                }
                // The selection may have changed while the request ran;
                // never replace a different server with the old one.
                if (profile?.serverId != old.serverId) return@withContext false
                // Persists the new endpoint through save, which also blanks the token in storage.
                save(context, replacement)
                true
            } catch (_: IOException) {
                false
            }
        }
    }

    // Recovery attempts run one at a time.
    suspend fun recover(failedEndpoint: String?): Boolean = discoveryMutex.withLock {
        // Cloud mode has nothing to rediscover.
        if (profile == null) return false
        if (baseUrl != failedEndpoint) return true
        val context = applicationContext ?: return false
        return rediscover(context)
    }
}

fun restaurantImageAddress(url: String, local: ServerProfile?): String {
    val base = local?.endpoint ?: ServerConnection.CloudUrl
    // Relative paths are resolved against the selected server.
    if (url.startsWith("/")) return base + url
    val parsed = url.toHttpUrlOrNull()
    return if (local != null && parsed?.encodedPath?.startsWith("/images/") == true &&
        (parsed.host == "api.restaurant.example" ||
            ServerProfile.privateAddress(parsed.host))
    ) {
        // Keeps the path and query but discards the original scheme, host and port.
        base + parsed.encodedPath + (parsed.encodedQuery?.let { "?$it" } ?: "")
    } else if (url.startsWith("http://api.restaurant.example/", ignoreCase = true))
        "https://" + url.substringAfter("://") else url
}
