/*
 * Wraps the shop's HTTP backend for the waiter app. Every request carries the shop id in an
 * X-Shop-Id header, plus a bearer token once login has stored one. The typed fetchers and order
 * actions go through call, which runs execute on the IO dispatcher and turns non-success responses
 * into ApiException with the server's message. It also retries a failed GET once after
 * ServerConnection.recover succeeds. Image uploads take a multipart path that posts prepared bytes
 * and returns the server's imageUrl through imageAddress, and the access token is the one piece of
 * mutable state.
 */
package com.eltator.waiter

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.util.UUID

/**
 * With a null configuredBaseUrl the instance follows ServerConnection's shared base URL and API
 * client on each request. With a fixed URL it uses the default client and never takes the retry
 * path.
 */
class Api(private val configuredBaseUrl: String? = null) {
    private val gson = Gson()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * Set by login, cleared by logout, and readable or restorable through the accessors below;
     * while it is null, execute sends no Authorization header.
     */
    private var accessToken: String? = null

    /**
     * A getter rather than a stored value, so a changed ServerConnection.baseUrl applies from the
     * next request onward.
     */
    private val baseUrl: String
        get() = configuredBaseUrl ?: ServerConnection.baseUrl

    private val client: OkHttpClient
        get() = if (configuredBaseUrl == null) ServerConnection.apiClient else ServerConnection.defaultClient

    fun getAccessToken(): String? = accessToken
    fun setAccessToken(accessToken: String?) {
        this.accessToken = accessToken
    }

    fun logout() {
        accessToken = null
    }

    // A failed GET against the shared server is retried once if the connection can be recovered.
    suspend fun call(
        path: String,
        shopId: String,
        method: String = "GET",
        body: Any? = null
    ): String = withContext(Dispatchers.IO) {
        // Captured before the first attempt so that recover is asked about the server that
        // actually failed, even if the shared base URL changes in between.
        val effectiveBaseUrl = baseUrl
        try {
            execute(path, shopId, method, body)
        } catch (error: IOException) {
            // Only GETs are repeated, since replaying a POST or PUT after a dropped connection
            // could apply the change twice; anything else rethrows the original IOException.
            if (method == "GET" && configuredBaseUrl == null &&
                ServerConnection.recover(effectiveBaseUrl)
            ) {
                execute(path, shopId, method, body)
            } else {
                throw error
            }
        }
    }

    private fun execute(
        path: String,
        shopId: String,
        method: String,
        body: Any?
    ): String {
        val request = Request.Builder()
            .url("${baseUrl.trimEnd(*charArrayOf())}/${path.trimStart(*charArrayOf())}")
            .header("X-Shop-Id", shopId)
            .apply {
                // The header is added only when a token exists, so pre-login calls such as staff
                // go out unauthenticated.
                accessToken?.let { header("Authorization", "Bearer $it") }
            }
        // GET sends no body. Other methods send body serialized by Gson as JSON, and a null body
        // becomes the JSON text null.
        if (method != "GET") {
            request.method(method, gson.toJson(body).toRequestBody(jsonMediaType))
        }

        // The body is read in full before the status check so that error text is available. The
        // use block closes the response on every path.
        client.newCall(request.build()).execute().use { response ->
            val responseBody = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw ApiException(response.code, extractMessage(responseBody, response.code))
            }
            return responseBody
        }
    }

    // Prefers the server's "message" field and falls back to the raw response text.
    private fun extractMessage(body: String, code: Int): String =
        if (body.isBlank()) {
            "Request failed ($code)."
        } else {
            // A body of {"message":"Table busy"} yields "Table busy". A non-object body such as
            // HTML fails inside runCatching, and it falls back to the raw text, as does a blank
            // message.
            runCatching { JsonParser.parseString(body).asJsonObject["message"]?.asString }
                .getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?: body
        }

    suspend fun uploadImage(shopId: String, bytes: ByteArray, mime: String): String {
        // Preparation runs on the Default dispatcher, and uploadPreparedImage then switches to IO
        // for the network call.
        val prepared = withContext(Dispatchers.Default) {
            ImageUploadOptimizer.prepare(bytes, mime)
        }
        return uploadPreparedImage(shopId, prepared)
    }

    internal suspend fun uploadPreparedImage(
        shopId: String,
        prepared: PreparedImage
    ): String = withContext(Dispatchers.IO) {
        // image/png becomes png and other types become jpg, giving a part name such as image.jpg.
        val extension = when (prepared.mime) {
            "image/png" -> "png"
            "" -> ""
            else -> "jpg"
        }
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "file",
                "image.$extension",
                prepared.bytes.toRequestBody(prepared.mime.toMediaType())
            )
            .build()
        val request = Request.Builder()
            .url("${baseUrl.trimEnd(*charArrayOf())}/api/images/upload")
            .header("X-Shop-Id", shopId)
            .header("Authorization", "Bearer ${accessToken.orEmpty()}")
            .post(body)
            .build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw ApiException(response.code, extractMessage(text, response.code))
            }
            // A success must be a JSON object with a string imageUrl; a missing field or non-JSON
            // text throws here rather than as ApiException.
            JsonParser.parseString(text).asJsonObject["imageUrl"].asString.imageAddress()
        }
    }

    // Accepts either a base64 data URI or an http(s) address and uploads the image to the shop.
    suspend fun importImage(shopId: String, sourceUrl: String): String =
        withContext(Dispatchers.IO) {
            // For a data URI, the regex captures the mime and the payload, so
            // "data:image/PNG;base64,<payload>" decodes the payload and gives the mime image/png.
            val (bytes, mime) = if (sourceUrl.startsWith("data:image/", ignoreCase = true)) {
                val match = Regex(
                    "^data:(image/(?:jpeg|png|webp));base64,(.+)$",
                    RegexOption.IGNORE_CASE
                ).find(sourceUrl) ?: error("Choose a JPEG, PNG or WebP image.")
                Base64.decode(match.groupValues[2], Base64.DEFAULT) to
                    match.groupValues[1].lowercase()
            } else {
                require(sourceUrl.startsWith("https://") || sourceUrl.startsWith("http://")) {
                    "The selected image address is invalid."
                }
                val request = Request.Builder()
                    .url(sourceUrl)
                    .header("User-Agent", "Mozilla/5.0 (Android) VersaRestaurant/3.1")
                    .build()
                // The client is chosen per source address by ServerConnection, not by this
                // instance's base URL.
                ServerConnection.imageClient(sourceUrl).newCall(request).execute().use { response ->
                    require(response.isSuccessful) { "The selected image could not be downloaded." }
                    // Parameters are dropped and case is folded, so "image/JPEG; charset=x"
                    // becomes "image/jpeg".
                    val type = response.header("Content-Type").orEmpty()
                        .substringBefore(';')
                        .lowercase()
                    require(type in listOf("image/jpeg", "image/png", "")) {
                        "Choose a JPEG, PNG or WebP image."
                    }
                    // An unknown length (-1) passes this early check, and the true size is checked
                    // again after download.
                    require(
                        (response.body?.contentLength() ?: -1L).let { it < 0 || it <= RestaurantImageCache.MaximumImageBytes }
                    ) { "Choose an image smaller than 10 MB." }
                    (response.body?.bytes() ?: error("The selected image is empty.")) to type
                }
            }
            // These checks cover both branches, including a data URI whose payload decodes to
            // nothing.
            require(bytes.isNotEmpty()) { "The selected image is empty." }
            require(bytes.size <= RestaurantImageCache.MaximumImageBytes) {
                "Choose an image smaller than 10 MB."
            }
            // Imported images go through the same optimizing upload as picked ones.
            uploadImage(shopId, bytes, mime)
        }

    /**
     * Each list fetcher is a GET, so it gets the single retry, and it parses the whole response
     * into a typed list.
     */
    suspend fun staff(shopId: String): List<Staff> =
        gson.fromJson(call("api/auth/accounts", shopId), object : TypeToken<List<Staff>>() {}.type)

    suspend fun login(shopId: String, staffId: Int, pinCode: String): Staff {
        // Clearing first means the login request carries no earlier token, and a failed login
        // leaves the instance signed out.
        logout()
        val session = gson.fromJson(
            call(
                "api/auth/login",
                shopId,
                "POST",
                mapOf("staffId" to staffId, "pinCode" to pinCode)
            ),
            Staff::class.java
        )
        // A session without a token is rejected, and accessToken stays null.
        if (session.accessToken.isNullOrBlank())
            error("The server needs the unified app update before signing in.")
        accessToken = session.accessToken
        return session
    }

    suspend fun floors(shopId: String): List<Floor> =
        gson.fromJson(call("api/floors", shopId), object : TypeToken<List<Floor>>() {}.type)

    suspend fun categories(shopId: String): List<Category> =
        gson.fromJson(call("api/categories", shopId), object : TypeToken<List<Category>>() {}.type)

    suspend fun tables(shopId: String): List<Table> =
        gson.fromJson(call("api/tables", shopId), object : TypeToken<List<Table>>() {}.type)

    suspend fun menu(shopId: String): List<MenuItem> =
        gson.fromJson(call("api/menuitems", shopId), object : TypeToken<List<MenuItem>>() {}.type)

    suspend fun orders(shopId: String): List<Order> =
        gson.fromJson(call("api/orders/active", shopId), object : TypeToken<List<Order>>() {}.type)

    /**
     * Without an explicit requestId, each call gets a fresh random UUID, so the value stays stable
     * across attempts only if the caller passes the same one.
     */
    suspend fun create(
        shopId: String,
        tableId: Int?,
        isTakeaway: Boolean,
        waiterId: Int,
        lines: List<CartLine>,
        notes: String,
        checkout: Map<String, Double>? = null,
        requestId: String = UUID.randomUUID().toString()
    ): Order =
        gson.fromJson(
            call(
                "api/orders",
                shopId,
                "POST",
                mapOf(
                    "requestId" to requestId,
                    "tableId" to tableId,
                    "isTakeaway" to isTakeaway,
                    "waiterId" to waiterId,
                    "notes" to notes,
                    "checkout" to checkout,
                    "orderItems" to lines.map {
                        // Each cart line becomes one map with the item id, quantity, FOC flag and
                        // instructions.
                        mapOf(
                            "menuItemId" to it.item.id,
                            "quantity" to it.quantity,
                            "" to it.isFoc,
                            "specialInstructions" to it.instructions
                        )
                    }
                )
            ),
            Order::class.java
        )

    /**
     * As a PUT, this is not retried on a connection failure.
     */
    suspend fun move(shopId: String, orderId: Int, tableId: Int) {
        call("api/orders/$orderId/table", shopId, "PUT", mapOf("tableId" to tableId))
    }

    suspend fun requestCheckout(shopId: String, orderId: Int) {
        // It only sets the order's status to CheckoutRequested, and the response body is ignored.
        call(
            "api/orders/$orderId/status",
            shopId,
            "PUT",
            mapOf("status" to "CheckoutRequested")
        )
    }
}
