/*
 * Turns a list of JSON records from one app module into a BusinessReportDocument: a titled table
 * with weighted columns, one string row per record and a list of label/value summary pairs. Shop
 * name, contact details and currency are resolved once from the settings object and shared by
 * every layout. The module name picks the layout. "Reports" hands off to reportDocument, where the
 * report key picks among sales, waiter and menu-item layouts. In every branch each row holds
 * exactly as many cells as there are columns, and the functions keep no state between calls.
 */
package com.eltator.waiter

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.math.BigDecimal

fun businessReportFor(
    module: String,
    records: List<JsonObject>,
    lookups: Map<String, List<JsonObject>>,
    report: String,
    filterDescription: String = "All records",
): BusinessReportDocument {
    // Shop settings come from the lookups, or from the records themselves when exporting the Settings module
    val settings = lookups["settings"]?.firstOrNull() ?: (if (module == "Settings") records.firstOrNull() else null) ?: JsonObject()
    // A blank or missing currencySymbol falls back to "$", so money values always carry a prefix.
    val currency = settings.text("currencySymbol").ifBlank { "$" }
    val shop = settings.text("shopName").ifBlank { "Restaurant" }
    // Blank address or phone parts are dropped before joining, so a shop with only a phone gets no
    // stray separator.
    val details = listOf(settings.text("shopAddress"), settings.text("shopPhone")).filter { it.isNotBlank() }.joinToString("  ·  ")
    // Every monetary cell and summary goes through this, so the currency is a prefix plus a space
    // before whatever amount() returns for the raw string.
    fun money(value: String) = "$currency ${amount(value)}"
    // The comparison ignores case, so "TRUE" and "true" both give "Yes"; any other text, blank
    // included, gives "No".
    fun yesNo(value: String) = if (value.equals("true", true)) "Yes" else "No"
    // A local closure over shop, details and filterDescription, so each branch below supplies only
    // its title, columns, rows and optional summary.
    fun doc(title: String, columns: List<BusinessReportColumn>, rows: List<List<String>>, summary: List<Pair<String, String>> = emptyList()) =
        BusinessReportDocument(shop, details, title, filterDescription, columns, rows, summary)

    // An unrecognised module still yields a document titled with the module name, with two
    // columns, no rows and no summary.
    return when (module) {
        "Orders" -> doc("Orders Register", listOf(
            BusinessReportColumn("Order #", 0.7f), BusinessReportColumn("Table", 0.7f), BusinessReportColumn("Waiter", 1.2f),
            BusinessReportColumn("Status", 1f), BusinessReportColumn("Items", 0.6f, true), BusinessReportColumn("Total", 1f, true), BusinessReportColumn("Created", 1.4f),
        ), records.map {
            // This adds up item quantities rather than counting line items. Quantities "2", "x"
            // and "3" give 5, because text that is not an integer counts as 0. A record without
            // orderItems gives 0.
            val items = it.getAsJsonArray("orderItems")?.sumOf { item -> item.asJsonObject.text("quantity").toIntOrNull() ?: 0 } ?: 0
            // The total is summed as BigDecimal and rendered with toPlainString, so large values
            // such as 1E+3 reach money() as "1000" rather than in exponent form.
            listOf(it.text("id"), it.text("tableNumber"), it.text("waiterName"), it.text("status").label(), items.toString(), money(it.text("totalAmount")), it.text("createdAt").displayDate())
        }, listOf("Orders" to records.size.toString(), "Total value" to money(records.fold(BigDecimal.ZERO) { total, item -> total + item.number("totalAmount") }.toPlainString())))

        "Expenses" -> doc("Expense Register", listOf(
            BusinessReportColumn("Date", 0.9f), BusinessReportColumn("Description", 1.6f), BusinessReportColumn("Category", 1f),
            BusinessReportColumn("Amount", 1f, true), BusinessReportColumn("Notes", 1.8f),
        ), records.map { listOf(it.text("expenseDate").displayDate(false), it.text("description"), it.text("category"), money(it.text("amount")), it.text("notes")) },
            listOf("Entries" to records.size.toString(), "Total spending" to money(records.fold(BigDecimal.ZERO) { total, item -> total + item.number("amount") }.toPlainString())))

        "Tables" -> doc("Floor & Table Register", listOf(
            BusinessReportColumn("Table", 0.8f), BusinessReportColumn("Floor", 1.2f), BusinessReportColumn("Seats", 0.7f, true),
            BusinessReportColumn("Status", 1f), BusinessReportColumn("Active orders", 0.9f, true),
        ), records.map { listOf(it.text("tableNumber"), it.text("floorName"), it.text("capacity"), it.text("status").label(), it.text("activeOrderCount").ifBlank { "0" }) },
            listOf("Tables" to records.size.toString(), "Seats" to records.sumOf { it.text("capacity").toIntOrNull() ?: 0 }.toString(),
                "Available" to records.count { it.text("status") == "Available" }.toString()))

        "Reports" -> reportDocument(report, records, shop, details, currency, filterDescription)
        "Reservations" -> doc("Reservation Register", listOf(
            BusinessReportColumn("Date & time", 1.4f), BusinessReportColumn("Customer", 1.2f), BusinessReportColumn("Phone", 1f),
            BusinessReportColumn("Guests", 0.6f, true), BusinessReportColumn("Table", 0.6f), BusinessReportColumn("Status", 0.9f),
        ), records.map { listOf(it.text("reservationDate").displayDate(), it.text("customerName"), it.text("customerPhone"), it.text("numberOfPeople"), it.text("tableNumber").ifBlank { "—" }, it.text("status").label()) },
            listOf("Reservations" to records.size.toString(), "Guests" to records.sumOf { it.text("numberOfPeople").toIntOrNull() ?: 0 }.toString()))

        "Inventory" -> doc("Inventory Valuation", listOf(
            BusinessReportColumn("Item", 1.4f), BusinessReportColumn("Quantity", 0.8f, true), BusinessReportColumn("Unit", 0.7f),
            BusinessReportColumn("Reorder at", 0.8f, true), BusinessReportColumn("Cost / unit", 1f, true),
            BusinessReportColumn("Stock value", 1f, true), BusinessReportColumn("Status", 0.9f),
        ), records.map {
            // These are read as numbers for the status and stock value; the displayed cells use
            // the raw text passed through quantity().
            val quantity = it.number("quantity"); val minimum = it.number("minimumQuantity")
            // The checks run in order. Quantity 0 gives "Out of stock"; quantity 4 with minimum 5
            // gives "Low stock"; quantity 5 with minimum 5 also gives "Low stock", because the
            // test uses <=.
            val status = when { quantity <= BigDecimal.ZERO -> "Out of stock"; quantity <= minimum -> "Low stock"; else -> "In stock" }
            // Stock value is quantity times costPrice per row. The summary below uses the same
            // product, so the "Inventory value" total equals the sum of this column. The "Low
            // stock" summary counts every record with quantity <= minimum, which includes rows
            // whose status reads "Out of stock".
            listOf(it.text("name"), it.text("quantity").quantity(), it.text("unit"), it.text("minimumQuantity").quantity(),
                money(it.text("costPrice")), money((quantity * it.number("costPrice")).toPlainString()), status)
        }, listOf("Stock items" to records.size.toString(), "Inventory value" to money(records.fold(BigDecimal.ZERO) { total, item ->
            total + item.number("quantity") * item.number("costPrice")
        }.toPlainString()), "Low stock" to records.count { it.number("quantity") <= it.number("minimumQuantity") }.toString()))

        "Menu" -> doc("Menu Item List", listOf(
            BusinessReportColumn("Item", 1.3f), BusinessReportColumn("Category", 1f), BusinessReportColumn("Description", 2.2f),
            BusinessReportColumn("Price", 0.8f, true), BusinessReportColumn("Available", 0.7f),
        ), records.map { listOf(it.text("name"), it.text("categoryName"), it.text("description"), money(it.text("price")), yesNo(it.text("isAvailable"))) },
            listOf("Items" to records.size.toString(), "Available" to records.count { it.text("isAvailable") == "true" }.toString()))

        "Staff" -> doc("Staff Directory", listOf(
            BusinessReportColumn("Name", 1.3f), BusinessReportColumn("Role", 0.8f), BusinessReportColumn("Phone", 1f),
            BusinessReportColumn("Email", 1.5f), BusinessReportColumn("Status", 0.8f),
        ), records.map { listOf(it.text("fullName"), it.text("role").label(), it.text("phone"), it.text("email"), if (it.text("isActive") == "true") "Active" else "Inactive") },
            listOf("Team members" to records.size.toString(), "Active" to records.count { it.text("isActive") == "true" }.toString()))

        "Dashboard" -> {
            // When no dashboard record exists, an empty object gives a table with no rows and a
            // "Metrics" count of 0.
            val dashboard = records.firstOrNull() ?: JsonObject()
            // Keys in this list come first, in list order. Every other key sorts after them,
            // alphabetically.
            val preferredOrder = listOf("todaySales", "todayOrders", "activeOrders", "availableTables", "occupiedTables", "totalSales", "totalOrders")
            // Only primitive values survive the filter, so nested objects, arrays and JSON nulls
            // are left out. Sorting keys totalOrders, averageTicket, todaySales and activeOrders
            // gives todaySales (index 0), activeOrders (2), totalOrders (6), then averageTicket.
            val entries = dashboard.entrySet()
                .filter { it.value.isJsonPrimitive && it.key !in setOf("id", "shopId") }
                .sortedWith(compareBy<Map.Entry<String, JsonElement>> { if (it.key in preferredOrder) preferredOrder.indexOf(it.key) else Int.MAX_VALUE }.thenBy { it.key })
            // The key goes through label() for display, and the value is shown as its primitive
            // string without currency formatting.
            doc("Dashboard Overview", listOf(BusinessReportColumn("Business metric", 2f), BusinessReportColumn("Value", 1f, true)),
                entries.map { listOf(it.key.label(), it.value.asString) }, listOf("Metrics" to entries.size.toString()))
        }

        "Settings" -> doc("Restaurant Settings", listOf(
            BusinessReportColumn("Setting", 1.2f), BusinessReportColumn("Current value", 2.8f),
        ), listOf(
            listOf("Shop name", settings.text("shopName")), listOf("Address", settings.text("shopAddress")),
            listOf("Phone", settings.text("shopPhone")), listOf("Currency", settings.text("currencySymbol")),
            listOf("Language", if (settings.text("language") == "my-MM") "Myanmar" else "English"),
            listOf("Tax rate", settings.text("taxRate").ifBlank { "0" } + "%"),
        ))

        else -> doc(module, listOf(BusinessReportColumn("Record"), BusinessReportColumn("Value")), emptyList())
    }
}

/**
 * This receives shop, details and currency already resolved by businessReportFor, because it is
 * outside that function's closure and builds each document directly.
 */
private fun reportDocument(report: String, records: List<JsonObject>, shop: String, details: String, currency: String, filterDescription: String): BusinessReportDocument {
    // This matches the money helper in businessReportFor, so report figures use the same currency
    // prefix.
    fun money(value: String) = "$currency ${amount(value)}"
    // Only "sales-summary" and "waiter-kpis" are matched by name. Every other key, including an
    // unknown one, gets the menu-item ranking layout.
    return when (report) {
        "sales-summary" -> BusinessReportDocument(shop, details, "Sales & Profit Summary", filterDescription, listOf(
            BusinessReportColumn("Date", 1f), BusinessReportColumn("Orders", 0.7f, true), BusinessReportColumn("Sales", 1f, true),
            BusinessReportColumn("Shop expenses", 1f, true), BusinessReportColumn("Ingredient cost", 1f, true), BusinessReportColumn("Net profit", 1f, true),
        ), records.map { listOf(it.text("date").displayDate(false), it.text("orderCount"), money(it.text("totalAmount")), money(it.text("expenses")),
            money(it.text("inventoryCost")), money(it.text("profit"))) }, listOf(
            "Orders" to records.sumOf { it.text("orderCount").toIntOrNull() ?: 0 }.toString(),
            "Sales" to money(records.fold(BigDecimal.ZERO) { total, item -> total + item.number("totalAmount") }.toPlainString()),
            "Net profit" to money(records.fold(BigDecimal.ZERO) { total, item -> total + item.number("profit") }.toPlainString()),
        ))

        "waiter-kpis" -> BusinessReportDocument(shop, details, "Waiter Performance", filterDescription, listOf(
            BusinessReportColumn("Waiter", 1.5f), BusinessReportColumn("Orders served", 1f, true),
            BusinessReportColumn("Tables served", 1f, true), BusinessReportColumn("Revenue", 1.2f, true),
        ), records.map { listOf(it.text("waiterName"), it.text("ordersServed"), it.text("tablesServed"), money(it.text("revenue"))) }, listOf(
            "Waiters" to records.size.toString(), "Orders served" to records.sumOf { it.text("ordersServed").toIntOrNull() ?: 0 }.toString(),
            "Revenue" to money(records.fold(BigDecimal.ZERO) { total, item -> total + item.number("revenue") }.toPlainString()),
        ))

        else -> {
            // The flag changes only the title and the third column header. Columns, rows and
            // summary are otherwise the same for "daily-menu-totals" and every other key that
            // reaches this branch.
            val totals = report == "daily-menu-totals"
            // Rank is the record's position in the list as received, counting from 1; nothing here
            // sorts the records. The "Portions" summary adds the quantities as BigDecimal before
            // formatting, so fractional quantities keep their decimals.
            BusinessReportDocument(shop, details, if (totals) "Daily Menu Sales" else "Top Selling Items", filterDescription, listOf(
                BusinessReportColumn("Rank", 0.5f), BusinessReportColumn("Menu item", 1.8f),
                BusinessReportColumn(if (totals) "Portions" else "Quantity", 0.8f, true),
                BusinessReportColumn("Revenue", 1f, true), BusinessReportColumn("Profit", 1f, true),
            ), records.mapIndexed { index, item -> listOf((index + 1).toString(), item.text("itemName"), item.text("quantity").quantity(),
                money(item.text("revenue")), money(item.text("profit"))) }, listOf(
                "Menu items" to records.size.toString(),
                "Portions" to records.fold(BigDecimal.ZERO) { total, item -> total + item.number("quantity") }.toPlainString().quantity(),
                "Revenue" to money(records.fold(BigDecimal.ZERO) { total, item -> total + item.number("revenue") }.toPlainString()),
            ))
        }
    }
}
