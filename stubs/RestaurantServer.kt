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
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.OffsetDateTime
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
        val body = body?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        val id = route.getOrNull(1)?.toIntOrNull()
        return when {
            route == listOf("settings") && method == "GET" -> shop["settings"]
            route == listOf("settings") && method == "PUT" -> shop["settings"].asJsonObject.apply { merge(this, body) }
            route == listOf("settings", "auto-approve") && method == "PUT" ->
                shop["settings"].asJsonObject.apply { addProperty("autoApprove", body.text("enabled").ifBlank { "false" }) }
            route == listOf("orders", "active") && method == "GET" ->
                JsonArray().apply { list(shop, "orders").filter { it.text("status") !in closedStatuses }.forEach { add(it) } }
            route == listOf("orders") && method == "POST" -> createOrder(shop, body)
            route[0] == "orders" && id != null -> orderRoute(shop, order(shop, id), method, route.drop(2), body)
            route == listOf("tables") && method == "GET" -> JsonArray().apply { list(shop, "tables").forEach { add(tableView(shop, it)) } }
            route.size == 3 && route[0] == "tables" && route[2] == "release-paid" && method == "POST" -> {
                list(shop, "orders").filter { it.text("tableId") == route[1] && it.text("status") !in closedStatuses && it.text("paidAt").isNotBlank() }
                    .forEach { it.addProperty("status", "Completed") }
                JsonObject()
            }
            route == listOf("menuitems") && method == "GET" -> JsonArray().apply { list(shop, "menuitems").forEach { add(menuView(shop, it)) } }
            route == listOf("notifications") && method == "GET" -> shop["notifications"]
            route.size == 3 && route[0] == "notifications" && route[2] == "approve" && method == "POST" -> {
                val notification = list(shop, "notifications").firstOrNull { it.text("id") == route[1] } ?: throw Failure(404, "Notification not found.")
                if (notification.text("type") == "NewOrder") order(shop, notification["orderId"].asInt).takeIf { it.text("status") == "Pending" }?.let { setStatus(shop, it, "InProgress") }
                notification.apply { addProperty("status", "approved") }
            }
            route[0] == "staffs" -> collectionRoute(shop, "staffs", id, method, body).let { reply ->
                if (reply.isJsonArray) JsonArray().apply { reply.asJsonArray.forEach { add(account(it.asJsonObject)) } } else account(reply.asJsonObject)
            }
            shop[route[0]]?.isJsonArray == true -> collectionRoute(shop, route[0], id, method, body)
            else -> throw Failure(404, "Not found.")
        }
    }

    /** Plain records: list, add (with a new id), edit (fields merged) and delete. */
    private fun collectionRoute(shop: JsonObject, name: String, id: Int?, method: String, body: JsonObject): JsonElement {
        val records = shop.getAsJsonArray(name)
        val record = id?.let { list(shop, name).firstOrNull { it.text("id") == "$id" } ?: throw Failure(404, "Record not found.") }
        return when {
            record == null && method == "GET" -> records
            record == null && method == "POST" -> body.deepCopy().apply {
                addProperty("id", nextId(records))
                if (name == "reservations" && !has("status")) addProperty("status", "Pending")
                records.add(this)
            }
            record != null && method == "GET" -> record
            record != null && method == "PUT" -> {
                if (name == "inventory" && body.has("expectedQuantity") && body.number("expectedQuantity") != record.number("quantity"))
                    throw Failure(409, "The stock quantity was changed on another device. Reload and try again.")
                if (name == "staffs" && body.text("pinCode").isBlank()) body.remove("pinCode")
                merge(record, body.deepCopy().apply { remove("id"); remove("expectedQuantity") })
                record
            }
            record != null && method == "DELETE" -> {
                if (name == "floors" && list(shop, "tables").any { it.text("floorId") == "$id" }) throw Failure(409, "Move or delete this floor's tables first.")
                if (name == "tables" && list(shop, "orders").any { it.text("tableId") == "$id" && it.text("status") !in closedStatuses })
                    throw Failure(409, "This table has open orders.")
                records.remove(record)
                JsonObject()
            }
            else -> throw Failure(405, "Not allowed.")
        }
    }

    /** A requestId seen before returns the order it created, so a retried submission makes no second order. */
    private fun createOrder(shop: JsonObject, body: JsonObject): JsonElement {
        list(shop, "orders").firstOrNull { it.text("requestId") == body.text("requestId") && body.text("requestId").isNotBlank() }?.let { return it }
        val items = body.getAsJsonArray("orderItems")?.map { it.asJsonObject }.orEmpty()
        if (items.isEmpty()) throw Failure(400, "Add at least one item.")
        val takeaway = body.text("isTakeaway") == "true"
        val table = if (takeaway) null else list(shop, "tables").firstOrNull { it.text("id") == body.text("tableId") } ?: throw Failure(400, "Choose a table.")
        val waiter = list(shop, "staffs").firstOrNull { it.text("id") == body.text("waiterId") }
        val orders = shop.getAsJsonArray("orders")
        val order = JsonObject().apply {
            addProperty("id", nextId(orders))
            addProperty("requestId", body.text("requestId"))
            add("tableId", table?.get("id"))
            addProperty("tableNumber", table?.get("tableNumber")?.asInt ?: 0)
            addProperty("isTakeaway", takeaway)
            add("waiterId", waiter?.get("id"))
            addProperty("waiterName", waiter?.text("fullName").orEmpty())
            addProperty("notes", body.text("notes"))
            addProperty("createdAt", OffsetDateTime.now().withNano(0).toString())
            addProperty("status", "Pending")
            addProperty("revision", 0)
            for (charge in listOf("tableCharge", "serviceCharge", "deliveryFee", "discountPercent")) addProperty(charge, 0)
            addProperty("taxRate", shop["settings"].asJsonObject.number("taxRate"))
            add("orderItems", JsonArray())
            add("expenses", JsonArray())
        }
        items.forEach { addItem(shop, order, it) }
        orders.add(order)
        if (shop["settings"].asJsonObject.text("autoApprove") == "true") order.addProperty("status", "InProgress")
        else notify(shop, order, "NewOrder")
        return total(order)
    }

    private fun orderRoute(shop: JsonObject, order: JsonObject, method: String, route: List<String>, body: JsonObject): JsonElement {
        val itemId = route.getOrNull(1)
        when {
            route.isEmpty() && method == "GET" -> return order
            route.isEmpty() && method == "DELETE" -> setStatus(shop, order, "Cancelled")
            route == listOf("status") && method == "PUT" -> setStatus(shop, order, body.text("status"))
            route == listOf("table") && method == "PUT" -> {
                val table = list(shop, "tables").firstOrNull { it.text("id") == body.text("tableId") } ?: throw Failure(400, "Choose a table.")
                order.add("tableId", table["id"]); order.add("tableNumber", table["tableNumber"]); order.addProperty("isTakeaway", false)
            }
            route == listOf("items") && method == "POST" -> addItem(shop, order, body)
            route.size == 2 && route[0] == "items" -> {
                val item = order.getAsJsonArray("orderItems").map { it.asJsonObject }.firstOrNull { it.text("id") == itemId } ?: throw Failure(404, "Item not found.")
                if (method == "DELETE") order.getAsJsonArray("orderItems").remove(item)
                else item.apply { addProperty("quantity", body.number("quantity").toInt().coerceAtLeast(1)); addProperty("specialInstructions", body.text("specialInstructions")) }
            }
            route == listOf("expenses") && method == "POST" ->
                order.getAsJsonArray("expenses").add(JsonObject().apply {
                    addProperty("id", nextId(order.getAsJsonArray("expenses"))); addProperty("description", body.text("description")); addProperty("amount", body.number("amount"))
                })
            route.size == 2 && route[0] == "expenses" && method == "DELETE" -> order.getAsJsonArray("expenses").removeAll { it.asJsonObject.text("id") == itemId }
            route == listOf("checkout") && method == "POST" -> checkout(shop, order, body)
            else -> throw Failure(404, "Not found.")
        }
        order.addProperty("revision", order["revision"].asInt + 1)
        return total(order)
    }

    private fun addItem(shop: JsonObject, order: JsonObject, line: JsonObject) {
        val item = list(shop, "menuitems").firstOrNull { it.text("id") == line.text("menuItemId") } ?: throw Failure(400, "Menu item not found.")
        val lines = order.getAsJsonArray("orderItems")
        lines.add(JsonObject().apply {
            addProperty("id", nextId(lines))
            add("menuItemId", item["id"]); addProperty("menuItemName", item.text("name"))
            addProperty("quantity", line.number("quantity").toInt().coerceAtLeast(1))
            add("unitPrice", item["price"]); addProperty("isFoc", line.text("isFoc") == "true")
            addProperty("specialInstructions", line.text("specialInstructions"))
        })
    }

    /** Checks the revision, prices the order with its charges and completes it; an order still being prepared stays open, paid. */
    private fun checkout(shop: JsonObject, order: JsonObject, body: JsonObject) {
        if (order.text("status") in closedStatuses) throw Failure(409, "This order is already ${order.text("status").lowercase()}.")
        if (body.text("expectedRevision").isNotBlank() && body.text("expectedRevision") != order.text("revision"))
            throw Failure(409, "This order was changed on another device. Reload it and try again.")
        for (charge in listOf("tableCharge", "serviceCharge", "discountPercent", "taxRate")) order.addProperty(charge, body.number(charge))
        order.addProperty("deliveryFee", if (order.text("isTakeaway") == "true") body.number("deliveryFee") else BigDecimal.ZERO)
        order.addProperty("paidAt", OffsetDateTime.now().withNano(0).toString())
        if (order.text("status") !in listOf("InProgress", "Ready")) order.addProperty("status", "Completed")
        list(shop, "notifications").filter { it.text("orderId") == order.text("id") && it.text("type") == "Checkout" }.forEach { it.addProperty("status", "approved") }
    }

    private fun setStatus(shop: JsonObject, order: JsonObject, status: String) {
        if (status !in listOf("Pending", "InProgress", "Ready", "Served", "CheckoutRequested", "Cancelled")) throw Failure(400, "Unknown status.")
        if (order.text("status") in closedStatuses) throw Failure(409, "This order is already ${order.text("status").lowercase()}.")
        order.addProperty("status", status)
        if (status == "CheckoutRequested") notify(shop, order, "Checkout")
        if (status == "Cancelled") notify(shop, order, "Cancelled")
    }

    /** Line subtotals (free-of-charge lines are 0), then the order's charges, discount and tax. */
    private fun total(order: JsonObject): JsonObject {
        var items = BigDecimal.ZERO
        order.getAsJsonArray("orderItems").map { it.asJsonObject }.forEach {
            val subtotal = if (it.text("isFoc") == "true") BigDecimal.ZERO else it.number("unitPrice") * it.number("quantity")
            it.addProperty("subtotal", subtotal); items += subtotal
        }
        val expenses = order.getAsJsonArray("expenses").fold(BigDecimal.ZERO) { sum, it -> sum + it.asJsonObject.number("amount") }
        val pretax = items * (BigDecimal(100) - order.number("discountPercent")) / BigDecimal(100) + expenses +
            order.number("tableCharge") + order.number("serviceCharge") + order.number("deliveryFee")
        order.addProperty("totalAmount", (pretax + pretax * order.number("taxRate") / BigDecimal(100)).setScale(2, RoundingMode.HALF_UP))
        return order
    }

    private fun notify(shop: JsonObject, order: JsonObject, type: String) {
        val notifications = shop.getAsJsonArray("notifications")
        notifications.add(total(order).deepCopy().apply {
            addProperty("orderId", order["id"].asInt); addProperty("id", nextId(notifications)); addProperty("type", type); addProperty("status", "pending")
            add("items", JsonArray().apply { order.getAsJsonArray("orderItems").forEach { line ->
                add(JsonObject().apply { add("quantity", line.asJsonObject["quantity"]); add("productName", line.asJsonObject["menuItemName"]) }) } })
        })
    }

    private fun order(shop: JsonObject, id: Int) = list(shop, "orders").firstOrNull { it.text("id") == "$id" } ?: throw Failure(404, "Order not found.")

    private fun nextId(records: JsonArray) = (records.maxOfOrNull { it.asJsonObject["id"].asInt } ?: 0) + 1

    private fun merge(target: JsonObject, fields: JsonObject) = fields.entrySet().forEach { target.add(it.key, it.value) }

    private fun JsonObject.number(key: String) = text(key).toBigDecimalOrNull() ?: BigDecimal.ZERO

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
