/*
 * Stand-in for the restaurant REST server (the cloud, or the shop's PC), for runs and tests on this
 * machine. It keeps one in-memory store per shop, seeded from stubs/seed.json, and serves the routes
 * that the app calls on 127.0.0.1, on a free port. X-Shop-Id chooses the shop; every route but the
 * staff list and the login needs the token that the login issued. Errors answer {"message": ...}.
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID

class RestaurantServer(seed: String = "stubs/seed.json") : AutoCloseable {
    class Failure(val status: Int, message: String) : Exception(message)

    private val gson = Gson()
    val shops: Map<String, JsonObject> = JsonParser.parseString(File(seed).readText()).asJsonObject["shops"].asJsonObject
        .entrySet().associate { it.key to it.value.asJsonObject }
    private val tokens = mutableMapOf<String, Pair<String, Int>>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { handle(it) }
        http.start()
    }

    override fun close() = http.stop(0)

    private fun handle(exchange: HttpExchange) {
        val (status, reply) = synchronized(this) {
            try {
                val text = exchange.requestBody.readBytes().decodeToString()
                val body = if (text.isBlank()) null else JsonParser.parseString(text)
                val shop = exchange.requestHeaders.getFirst("X-Shop-Id").orEmpty()
                val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                200 to route(exchange.requestMethod, exchange.requestURI.path.trim('/').split('/'), shop, token, body)
            } catch (failure: Failure) {
                failure.status to JsonObject().apply { addProperty("message", failure.message) }
            }
        }
        val bytes = gson.toJson(reply).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: List<String>, shopId: String, token: String?, body: JsonElement?): JsonElement {
        if (path.firstOrNull() != "api" || path.size < 2) throw Failure(404, "Not found.")
        val shop = shops[shopId.trim()] ?: throw Failure(404, "Shop not found. Check the shop ID.")
        val route = path.drop(1)
        if (route == listOf("auth", "accounts") && method == "GET") return JsonArray().apply { list(shop, "staffs").forEach { add(account(it)) } }
        if (route == listOf("auth", "login") && method == "POST") return login(shopId.trim(), shop, body?.asJsonObject ?: JsonObject())
        val (tokenShop, _) = tokens[token] ?: throw Failure(401, "Your session has ended. Please sign in again.")
        if (tokenShop != shopId.trim()) throw Failure(401, "Your session has ended. Please sign in again.")
        return when {
            route == listOf("settings") && method == "GET" -> shop["settings"]
            route == listOf("orders", "active") && method == "GET" ->
                JsonArray().apply { list(shop, "orders").filter { it.text("status") !in closedStatuses }.forEach { add(it) } }
            route == listOf("tables") && method == "GET" -> JsonArray().apply { list(shop, "tables").forEach { add(tableView(shop, it)) } }
            route == listOf("menuitems") && method == "GET" -> JsonArray().apply { list(shop, "menuitems").forEach { add(menuView(shop, it)) } }
            route.size == 1 && method == "GET" && shop[route[0]]?.isJsonArray == true -> shop[route[0]]
            else -> throw Failure(404, "Not found.")
        }
    }

    private fun login(shopId: String, shop: JsonObject, body: JsonObject): JsonElement {
        val staff = list(shop, "staffs").firstOrNull { it.text("id") == body.text("staffId") }
            ?: throw Failure(404, "Staff account not found.")
        if (staff.text("isActive") != "true") throw Failure(403, "This staff account is inactive.")
        if (staff.text("pinCode") != body.text("pinCode")) throw Failure(401, "Incorrect PIN.")
        val token = UUID.randomUUID().toString()
        tokens[token] = shopId to staff["id"].asInt
        return account(staff).apply { addProperty("accessToken", token) }
    }

    private fun account(staff: JsonObject) = staff.deepCopy().apply { remove("pinCode") }

    /** A table is occupied while it has an open order; its total and item count come from those orders. */
    private fun tableView(shop: JsonObject, table: JsonObject): JsonObject {
        val open = list(shop, "orders").filter { it.text("tableId") == table.text("id") && it.text("status") !in closedStatuses }
        val status = if (open.isEmpty()) table.text("status") else "Occupied"
        val items = open.sumOf { order -> order.getAsJsonArray("orderItems").sumOf { it.asJsonObject["quantity"].asInt } }
        return table.deepCopy().apply {
            addProperty("name", "Table ${table.text("tableNumber")}")
            addProperty("floorName", list(shop, "floors").firstOrNull { it.text("id") == table.text("floorId") }?.text("name").orEmpty())
            addProperty("status", status)
            addProperty("statusText", status.replace(Regex("([a-z])([A-Z])"), "$1 $2"))
            addProperty("activeOrderCount", open.size)
            addProperty("quantityLabel", if (items == 0) "" else "$items items")
            addProperty("total", open.sumOf { it["totalAmount"].asDouble })
            addProperty("currency", shop["settings"].asJsonObject.text("currencySymbol"))
            addProperty("startedAt", open.minOfOrNull { it.text("createdAt") })
        }
    }

    private fun menuView(shop: JsonObject, item: JsonObject) = item.deepCopy().apply {
        addProperty("categoryName", list(shop, "categories").firstOrNull { it.text("id") == item.text("categoryId") }?.text("name").orEmpty())
        addProperty("counterName", list(shop, "counters").firstOrNull { it.text("id") == item.text("counterId") }?.text("name").orEmpty())
    }

    fun list(shop: JsonObject, name: String): List<JsonObject> = shop.getAsJsonArray(name).map { it.asJsonObject }

    private fun JsonObject.text(key: String) = get(key)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

    private companion object {
        val closedStatuses = setOf("Completed", "Cancelled")
    }
}
