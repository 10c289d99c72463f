/*
 * Stand-in for the restaurant REST server (the cloud, or the shop's PC), for runs and tests on this
 * machine. It keeps one in-memory store per shop, seeded from stubs/seed.json, and serves the routes
 * that the app calls on 127.0.0.1, on a free port. X-Shop-Id chooses the shop; every route but the
 * staff list and the login needs the token that the login issued. Errors answer {"message": ...}.
 * Given a key store, it is the shop's PC instead: HTTPS on its LAN address with a self-signed
 * certificate, the same api/ routes, and local/ routes for pairing (see main at the end).
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class RestaurantServer(
    private val seed: String = "stubs/seed.json",
    private val address: InetAddress = InetAddress.getLoopbackAddress(),
    keyStore: File? = null,
    private val serverId: String = "",
    private val pcShop: String = "",
) : AutoCloseable {
    class Failure(val status: Int, message: String) : Exception(message)

    private val gson = Gson()
    var shops: Map<String, JsonObject> = load()
        private set

    /** Puts the store back to the seed, so that each test class starts from the same data. */
    fun reset() = synchronized(this) { shops = load() }

    private fun load() = JsonParser.parseString(File(seed).readText()).asJsonObject["shops"].asJsonObject
        .entrySet().associate { it.key to it.value.asJsonObject }
    private val tokens = mutableMapOf<String, Pair<String, Int>>()
    private val images = mutableMapOf<String, ByteArray>()
    private val keys = keyStore?.let { file -> KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD) } } }
    private val http = if (keys == null) HttpServer.create(InetSocketAddress(address, 0), 0) else
        HttpsServer.create(InetSocketAddress(address, 0), 0).apply {
            val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }.keyManagers
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers, null, null) })
        }
    val url get() = "${if (keys == null) "http" else "https"}://${address.hostAddress}:${http.address.port}"
    /** One-time pairing tokens that this PC issued, with their expiry in epoch seconds. */
    private val pairingTokens = mutableMapOf<String, Long>()

    init {
        http.createContext("/") { handle(it) }
        http.createContext("/images/") { exchange ->
            val bytes = images[exchange.requestURI.path.substringAfterLast('/')]
            // Served with its type from the name's extension, as a web server would.
            exchange.responseHeaders.add("Content-Type", "image/" + exchange.requestURI.path.substringAfterLast('.').replace("jpg", "jpeg"))
            exchange.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1)
            exchange.responseBody.use { it.write(bytes ?: ByteArray(0)) }
        }
        http.start()
    }

    override fun close() = http.stop(0)

    private fun handle(exchange: HttpExchange) {
        val (status, reply) = synchronized(this) {
            try {
                val bytes = exchange.requestBody.readBytes()
                val text = bytes.decodeToString()
                val multipart = exchange.requestHeaders.getFirst("Content-Type").orEmpty().startsWith("multipart/")
                val body = if (multipart) JsonPrimitive(filePart(bytes)) else if (text.isBlank()) null else JsonParser.parseString(text)
                val shop = exchange.requestHeaders.getFirst("X-Shop-Id").orEmpty()
                val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                val query = exchange.requestURI.query.orEmpty().split('&').filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
                val path = exchange.requestURI.path.trim('/').split('/')
                if (path[0] == "local" && keys != null) 200 to local(exchange.requestMethod, path.drop(1), exchange.requestHeaders.getFirst("X-Pairing-Token"))
                else 200 to route(exchange.requestMethod, path, shop, token, body, query)
            } catch (failure: Failure) {
                failure.status to JsonObject().apply { addProperty("message", failure.message) }
            }
        }
        val bytes = gson.toJson(reply).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: List<String>, shopId: String, token: String?, body: JsonElement?, query: Map<String, String>): JsonElement {
        if (path.firstOrNull() != "api" || path.size < 2) throw Failure(404, "Not found.")
        val shop = shops[shopId.trim()] ?: throw Failure(404, "Shop not found. Check the shop ID.")
        val route = path.drop(1)
        if (route == listOf("auth", "accounts") && method == "GET") return JsonArray().apply { list(shop, "staffs").forEach { add(account(it)) } }
        if (route == listOf("auth", "login") && method == "POST") return login(shopId.trim(), shop, body?.asJsonObject ?: JsonObject())
        val (tokenShop, _) = tokens[token] ?: throw Failure(401, "Your session has ended. Please sign in again.")
        if (tokenShop != shopId.trim()) throw Failure(401, "Your session has ended. Please sign in again.")
        if (route == listOf("images", "upload") && method == "POST") return JsonObject().apply {
            val name = "${UUID.randomUUID()}.${body?.asString?.substringBefore(':')}"
            images[name] = java.util.Base64.getDecoder().decode(body?.asString?.substringAfter(':'))
            addProperty("imageUrl", "/images/$name")
        }
        val body = body?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        val id = route.getOrNull(1)?.toIntOrNull()
        return when {
            route == listOf("settings") && method == "GET" -> shop["settings"]
            route == listOf("settings") && method == "PUT" -> shop["settings"].asJsonObject.apply { merge(this, body) }
            route == listOf("settings", "auto-approve") && method == "PUT" ->
                shop["settings"].asJsonObject.apply { addProperty("autoApproveRequests", body.text("enabled").ifBlank { "false" }) }
            route == listOf("orders", "active") && method == "GET" ->
                JsonArray().apply { list(shop, "orders").filter { it.text("status") !in closedStatuses }.forEach { add(it) } }
            route == listOf("orders") && method == "POST" -> createOrder(shop, body)
            route == listOf("orders", "dashboard") && method == "GET" -> dashboard(shop, LocalDate.parse(query["date"]), zone(query))
            route.size == 2 && route[0] == "reports" && method == "GET" -> report(shop, route[1], query["days"]?.toIntOrNull() ?: 30, zone(query))
            route[0] == "orders" && id != null -> orderRoute(shop, order(shop, id), method, route.drop(2), body)
            route == listOf("tables") && method == "GET" -> JsonArray().apply { list(shop, "tables").forEach { add(tableView(shop, it)) } }
            route.size == 3 && route[0] == "tables" && route[2] == "release-paid" && method == "POST" -> {
                list(shop, "orders").filter { it.text("tableId") == route[1] && it.text("status") !in closedStatuses && it.text("paidAt").isNotBlank() }
                    .forEach { it.addProperty("status", "Completed") }
                JsonObject()
            }
            route == listOf("menuitems") && method == "GET" -> JsonArray().apply { list(shop, "menuitems").forEach { add(menuView(shop, it)) } }
            route == listOf("notifications") && method == "GET" ->
                JsonArray().apply { list(shop, "notifications").filter { it.text("status") == "pending" }.forEach { add(it) } }
            route.size == 3 && route[0] == "notifications" && route[2] == "approve" && method == "POST" -> {
                val notification = list(shop, "notifications").firstOrNull { it.text("id") == route[1] } ?: throw Failure(404, "Notification not found.")
                if (notification.text("type") == "NewOrder") order(shop, notification["orderId"].asInt).takeIf { it.text("status") == "Pending" }?.let { setStatus(shop, it, "InProgress") }
                notification.apply { addProperty("status", "approved") }
            }
            route[0] == "staffs" -> collectionRoute(shop, "staffs", id, method, body).let { reply ->
                if (reply.isJsonArray) JsonArray().apply { reply.asJsonArray.forEach { add(account(it.asJsonObject)) } } else account(reply.asJsonObject)
            }
            shop[route[0]]?.isJsonArray == true && (route.size == 1 || id != null) -> collectionRoute(shop, route[0], id, method, body)
            else -> throw Failure(404, "Not found.")
        }
    }

    /** The PC's pairing: its identity, a pairing QR's text, and a pairing that spends the QR's token once, before it expires. */
    private fun local(method: String, route: List<String>, pairingToken: String?): JsonElement {
        val identity = JsonObject().apply { addProperty("serverId", serverId); addProperty("shopId", pcShop) }
        return when {
            route == listOf("identity") && method == "GET" -> identity
            route == listOf("pairing-qr") && method == "POST" -> JsonParser.parseString(pairingQr())
            route == listOf("pair") && method == "POST" -> {
                val expiresAt = pairingTokens.remove(pairingToken) ?: throw Failure(403, "This QR was already used. Generate a new QR.")
                if (expiresAt <= System.currentTimeMillis() / 1000) throw Failure(403, "This QR has expired. Generate a new QR.")
                identity
            }
            else -> throw Failure(404, "Not found.")
        }
    }

    /** The text of a pairing QR: this PC's address, certificate fingerprint and a new token that expires in 10 minutes. */
    fun pairingQr(): String = synchronized(this) {
        val token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")
        val expiresAt = System.currentTimeMillis() / 1000 + 600
        pairingTokens[token] = expiresAt
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(keys!!.getCertificate("pc").encoded).joinToString("") { "%02x".format(it) }
        gson.toJson(JsonObject().apply {
            addProperty("v", 1); addProperty("serverId", serverId); addProperty("shopId", pcShop); addProperty("endpoint", url)
            addProperty("fingerprint", fingerprint); addProperty("token", token); addProperty("expiresAt", expiresAt)
        })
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
            // The cart's charges: its increase and fixed tax as the table charge, then service, discount and tax rate.
            val cart = body["checkout"]?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
            addProperty("tableCharge", cart.number("increase") + cart.number("tax"))
            addProperty("serviceCharge", cart.number("service_tax"))
            addProperty("deliveryFee", 0)
            addProperty("discountPercent", cart.number("discount_percentage"))
            addProperty("taxRate", if (cart.has("tax_rate")) cart.number("tax_rate") else shop["settings"].asJsonObject.number("taxRate"))
            add("orderItems", JsonArray())
            add("expenses", JsonArray())
        }
        items.forEach { addItem(shop, order, it) }
        orders.add(order)
        if (shop["settings"].asJsonObject.text("autoApproveRequests") == "true") order.addProperty("status", "InProgress")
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
            add("unitPrice", item["price"]); addProperty("isFoc", line.text("") == "true")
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

    /** The "file" part of a multipart upload, as "extension:base64". */
    private fun filePart(bytes: ByteArray): String {
        val text = String(bytes, Charsets.ISO_8859_1)
        val boundary = text.substringBefore("\r\n")
        val part = text.split(boundary).first { "name=\"file\"" in it }
        val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        val extension = part.substringAfter("filename=\"").substringBefore('"').substringAfterLast('.')
        return extension + ":" + java.util.Base64.getEncoder().encodeToString(content.toByteArray(Charsets.ISO_8859_1))
    }

    private fun zone(query: Map<String, String>) = ZoneOffset.ofTotalSeconds((query["utcOffsetMinutes"]?.toIntOrNull() ?: 0) * 60)

    private fun day(time: String, zone: ZoneOffset) = runCatching { OffsetDateTime.parse(time).atZoneSameInstant(zone).toLocalDate() }
        .getOrElse { runCatching { LocalDate.parse(time.take(10)) }.getOrNull() }

    /** What the ingredients of the sold lines cost, from each menu item's recipe and the stock cost prices. */
    private fun ingredientCost(shop: JsonObject, orders: List<JsonObject>) = orders.flatMap { it.getAsJsonArray("orderItems").map { line -> line.asJsonObject } }
        .fold(BigDecimal.ZERO) { sum, line ->
            val recipe = list(shop, "menuitems").firstOrNull { it.text("id") == line.text("menuItemId") }?.getAsJsonArray("ingredients")?.map { it.asJsonObject }.orEmpty()
            sum + recipe.fold(BigDecimal.ZERO) { cost, ingredient -> cost + lineCost(shop, ingredient) } * line.number("quantity")
        }

    /** What one recipe line costs: its quantity in the stock item's unit (150 g of rice kept in kg is 0.15) times the stock cost price. */
    private fun lineCost(shop: JsonObject, line: JsonObject): BigDecimal {
        val stock = list(shop, "inventory").firstOrNull { it.text("id") == line.text("inventoryItemId") } ?: return BigDecimal.ZERO
        val units = line.text("unit").lowercase() to stock.text("unit").lowercase()
        val factor = when (units) { "g" to "kg", "ml" to "l" -> BigDecimal("0.001"); "kg" to "g", "l" to "ml" -> BigDecimal(1000); else -> BigDecimal.ONE }
        return line.number("quantityRequired") * factor * stock.number("costPrice")
    }

    /** One day's figures from the stored orders, expenses and stock; the live table counts are for now. */
    private fun dashboard(shop: JsonObject, date: LocalDate, zone: ZoneOffset): JsonObject {
        val orders = list(shop, "orders").filter { day(it.text("createdAt"), zone) == date }
        val completed = orders.filter { it.text("status") == "Completed" }
        val revenue = completed.fold(BigDecimal.ZERO) { sum, it -> sum + it.number("totalAmount") }
        val expenses = list(shop, "shopexpenses").filter { day(it.text("expenseDate"), zone) == date }.fold(BigDecimal.ZERO) { sum, it -> sum + it.number("amount") }
        val cost = ingredientCost(shop, completed)
        val tables = list(shop, "tables").map { tableView(shop, it) }
        val lines = completed.flatMap { it.getAsJsonArray("orderItems").map { line -> line.asJsonObject } }
        val sold = lines.groupBy { it.text("menuItemId") }
        val active = list(shop, "orders").filter { it.text("status") !in closedStatuses }
        return JsonObject().apply {
            addProperty("summaryDate", date.toString())
            addProperty("dailyRevenue", revenue); addProperty("dailyExpenses", expenses); addProperty("dailyInventoryCost", cost)
            addProperty("dailyProfit", revenue - expenses - cost); addProperty("totalOrdersToday", orders.size)
            addProperty("completedOrdersToday", completed.size); addProperty("totalActiveOrders", active.size)
            addProperty("pendingOrders", active.count { it.text("status") == "Pending" }); addProperty("inProgressOrders", active.count { it.text("status") == "InProgress" })
            addProperty("availableTables", tables.count { it.text("status") == "Available" }); addProperty("occupiedTables", tables.count { it.text("status") == "Occupied" })
            addProperty("totalTables", tables.size)
            addProperty("todaySoldMenuTotal", lines.sumOf { it["quantity"].asInt })
            add("todaySoldMenuItems", JsonArray().apply { sold.values.forEach { group ->
                add(JsonObject().apply { addProperty("menuItemName", group[0].text("menuItemName")); addProperty("totalQuantity", group.sumOf { it["quantity"].asInt }) }) } })
            add("todayCounterTotals", JsonArray().apply { lines.groupBy { line -> list(shop, "menuitems").firstOrNull { it.text("id") == line.text("menuItemId") }?.text("counterId") }
                .forEach { (counterId, group) -> add(JsonObject().apply {
                    addProperty("counterName", list(shop, "counters").firstOrNull { it.text("id") == counterId }?.text("name") ?: "Unassigned")
                    addProperty("purchaseCount", group.sumOf { it["quantity"].asInt }) }) } })
            add("soldMenuReport", JsonObject().apply {
                addProperty("date", date.toString())
                add("columns", JsonArray().apply { listOf("Menu item", "Item ID", "Quantity", "FOC", "Sold price", "Total").forEach { add(it) } })
                add("rows", JsonArray().apply { sold.values.forEach { group -> add(JsonArray().apply {
                    listOf(group[0].text("menuItemName"), group[0].text("menuItemId"), group.sumOf { it["quantity"].asInt }.toString(),
                        group.filter { it.text("isFoc") == "true" }.sumOf { it["quantity"].asInt }.toString(), group[0].text("unitPrice"),
                        group.fold(BigDecimal.ZERO) { sum, it -> sum + it.number("subtotal") }.toPlainString()).forEach { add(it) } }) } })
            })
        }
    }

    /** The four reports, computed from the completed orders of the last days (top-items: all time, daily-menu-totals: today). */
    private fun report(shop: JsonObject, name: String, days: Int, zone: ZoneOffset): JsonArray {
        val today = LocalDate.now(zone)
        val completed = list(shop, "orders").filter { it.text("status") == "Completed" }
        val recent = completed.filter { day(it.text("createdAt"), zone)?.isAfter(today.minusDays(days.toLong())) == true }
        fun revenue(orders: List<JsonObject>) = orders.fold(BigDecimal.ZERO) { sum, it -> sum + it.number("totalAmount") }
        return JsonArray().apply { when (name) {
            "sales-summary" -> (0 until days).map { today.minusDays(it.toLong()) }.forEach { date ->
                val orders = recent.filter { day(it.text("createdAt"), zone) == date }
                val expenses = list(shop, "shopexpenses").filter { day(it.text("expenseDate"), zone) == date }.fold(BigDecimal.ZERO) { sum, it -> sum + it.number("amount") }
                val cost = ingredientCost(shop, orders)
                add(JsonObject().apply { addProperty("date", date.toString()); addProperty("orderCount", orders.size); addProperty("totalAmount", revenue(orders))
                    addProperty("expenses", expenses); addProperty("inventoryCost", cost); addProperty("profit", revenue(orders) - expenses - cost) })
            }
            "waiter-kpis" -> recent.groupBy { it.text("waiterName") }.forEach { (waiter, orders) -> add(JsonObject().apply {
                addProperty("waiterName", waiter); addProperty("ordersServed", orders.size); addProperty("tablesServed", orders.map { it.text("tableId") }.distinct().size)
                addProperty("revenue", revenue(orders)) }) }
            "top-items", "daily-menu-totals" -> (if (name == "top-items") completed else completed.filter { day(it.text("createdAt"), zone) == today })
                .flatMap { order -> order.getAsJsonArray("orderItems").map { it.asJsonObject } }.groupBy { it.text("menuItemId") }.values
                .map { lines -> JsonObject().apply {
                    val sales = lines.fold(BigDecimal.ZERO) { sum, it -> sum + it.number("subtotal") }
                    addProperty("itemName", lines[0].text("menuItemName")); addProperty("quantity", lines.sumOf { it["quantity"].asInt })
                    addProperty("revenue", sales); addProperty("profit", sales - ingredientCost(shop, listOf(JsonObject().apply { add("orderItems", JsonArray().apply { lines.forEach { add(it) } }) })))
                } }.sortedByDescending { it["quantity"].asInt }.forEach { add(it) }
            else -> throw Failure(404, "Unknown report.")
        } }
    }

    private fun setStatus(shop: JsonObject, order: JsonObject, status: String) {
        if (status !in listOf("Pending", "InProgress", "Ready", "Served", "CheckoutRequested", "Completed", "Cancelled")) throw Failure(400, "Unknown status.")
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
        val pretax = (items * (BigDecimal(100) - order.number("discountPercent"))).movePointLeft(2) + expenses +
            order.number("tableCharge") + order.number("serviceCharge") + order.number("deliveryFee")
        order.addProperty("totalAmount", (pretax + (pretax * order.number("taxRate")).movePointLeft(2)).setScale(2, RoundingMode.HALF_UP))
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
        getAsJsonArray("ingredients")?.forEach { line ->
            val stock = list(shop, "inventory").firstOrNull { it.text("id") == line.asJsonObject.text("inventoryItemId") }
            line.asJsonObject.addProperty("inventoryItemName", stock?.text("name").orEmpty())
            line.asJsonObject.addProperty("itemUnit", line.asJsonObject.text("unit").ifBlank { stock?.text("unit").orEmpty() })
            line.asJsonObject.addProperty("costPerUnitQuarter", lineCost(shop, line.asJsonObject).stripTrailingZeros().toPlainString())
        }
    }

    fun list(shop: JsonObject, name: String): List<JsonObject> = shop.getAsJsonArray(name).map { it.asJsonObject }

    private fun JsonObject.text(key: String) = get(key)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

    private companion object {
        val closedStatuses = setOf("Completed", "Cancelled")
        val PASSWORD = "changeit".toCharArray()
    }
}

/**
 * The shop's PC, as stubs.Pc runs it inside a network namespace: `<LAN address> <key store> <server id>`.
 * Makes its self-signed certificate with the JDK's keytool on the first run, serves demo_shop over
 * HTTPS on that address and prints the pairing QR's text that its screen would show.
 */
fun main(args: Array<String>) {
    val (address, keyStore, serverId) = args
    if (!File(keyStore).exists()) ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "pc",
        "-keyalg", "EC", "-dname", "CN=$address", "-ext", "san=ip:$address", "-validity", "30", "-keystore", keyStore,
        "-storetype", "PKCS12", "-storepass", "changeit").inheritIO().start().waitFor()
    println(RestaurantServer(address = InetAddress.getByName(address), keyStore = File(keyStore), serverId = serverId, pcShop = "demo_shop").pairingQr())
}
