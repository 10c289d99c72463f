/*
 * Describes the back-office screens as a static list of modules. Each module pairs a title with an
 * API path and the form fields built by the field, choice and reference helpers. Alongside it sit
 * readers for loosely typed Gson objects: text, rows and number turn missing or null members into
 * empty strings, empty lists or zero, so callers need no null checks. Formatting helpers render
 * money, quantities and ISO dates, and title picks a row's caption from the first non-blank of
 * several keys. The rest decide whether a table may be deleted, which recipe units suit a stock
 * unit, and the dashboard query path.
 */
package com.eltator.waiter

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Dashboard, Orders and Reports define no fields, and Settings is marked singleton. The Expenses
 * date default is computed once, when this list is first initialised, not each time a form opens.
 */
internal val managementModules = listOf(
    ManagementModule("Dashboard", "orders/dashboard", editable = false, deletable = false),
    ManagementModule("Orders", "orders", editable = false, deletable = true),
    ManagementModule("Menu", "menuitems", listOf(
        field("name", "Name"),
        field("description", "Description", required = false),
        field("price", "Price", "decimal"),
        reference("categoryId", "Category", "categories"),
        reference("counterId", "Counter", "counters", required = false),
        field("isAvailable", "Available", "bool", initial = "true"),
        field("imageUrl", "Image URL", required = false),
    )),
    ManagementModule("Tables", "tables", listOf(
        field("tableNumber", "Table number", "int"),
        field("capacity", "Seats", "int"),
        reference("floorId", "Floor", "floors"),
        choice("status", "Status", "Available", "Occupied", "Reserved", "OutOfService"),
    )),
    ManagementModule("Reservations", "reservations", listOf(
        field("customerName", "Customer name"),
        field("customerPhone", "Phone"),
        field("reservationDate", "Date and time (YYYY-MM-DDTHH:mm)", "date"),
        field("numberOfPeople", "Guests", "int"),
        reference("tableId", "Table", "tables", required = false),
    ), editable = false),
    ManagementModule("Inventory", "inventory", listOf(
        field("name", "Name"), field("quantity", "Quantity", "decimal"), field("unit", "Unit"),
        field("minimumQuantity", "Minimum quantity", "decimal", initial = "0"), field("costPrice", "Cost per unit", "decimal", initial = "0"),
        field("barcode", "Barcode (scan or type)", required = false),
        field("showOnMenu", "Sell on menu", "bool", initial = "false"),
        field("sellingPrice", "Selling price", "decimal", initial = "0"),
        reference("menuCategoryId", "Menu category", "categories", required = false),
        field("imageUrl", "Image URL", required = false),
    )),
    ManagementModule("Expenses", "shopexpenses", listOf(
        field("description", "Description"), field("category", "Category"), field("amount", "Amount", "decimal"),
        field("expenseDate", "Date (YYYY-MM-DD)", "date", initial = LocalDate.now().toString()), field("notes", "Notes", required = false),
    )),
    ManagementModule("Staff", "staffs", listOf(
        field("fullName", "Full name"),
        choice("role", "Role", "Waiter", "Admin", "Manager", "Cashier", "Kitchen"),
        field("phone", "Phone", required = false), field("email", "Email", required = false),
        field("pinCode", "4-digit PIN (leave blank to keep existing PIN)", "pin", required = false), field("isActive", "Active", "bool", initial = "true"),
    )),
    ManagementModule("Reports", "reports/sales-summary", editable = false, deletable = false),
    ManagementModule("Settings", "settings", listOf(
        field("shopName", "Shop name"),
        field("shopAddress", "Address", required = false),
        field("shopPhone", "Phone", required = false),
        field("logoUrl", "Logo URL", required = false),
        field("currencySymbol", "Currency"),
        choice("language", "Language", "en-US", "my-MM"),
        field("taxRate", "Tax rate (%)", "percentage", initial = "0"),
    ), editable = true, deletable = false, singleton = true),
)
/**
 * Keys are display labels and values are report path segments; linkedMapOf keeps them in the order
 * written.
 */
internal val reportChoices = linkedMapOf("Sales summary" to "sales-summary", "Top items" to "top-items", "Daily menu totals" to "daily-menu-totals", "Waiter performance" to "waiter-kpis")

internal fun field(key: String, label: String, kind: String = "text", required: Boolean = true, initial: String = "") =
    FormField(key, label, kind, required, initial = initial)
/**
 * The first option is preselected, so calling choice with no values throws NoSuchElementException.
 */
internal fun choice(key: String, label: String, vararg values: String) =
    FormField(key, label, "choice", options = values.toList(), initial = values.first())
/**
 * The source holds the path of the module whose records supply the options; no initial value is
 * set.
 */
internal fun reference(key: String, label: String, source: String, required: Boolean = true) =
    FormField(key, label, "reference", required, source = source)

/**
 * A missing member, a JSON null or a non-primitive value such as an object or array all read as an
 * empty string.
 */
internal fun JsonObject.text(key: String) = get(key)?.takeIf { !it.isJsonNull }?.let {
    if (it.isJsonPrimitive) it.asString else ""
}.orEmpty()

/**
 * A single object becomes a one-element list, non-object array entries are dropped, and primitives
 * or null give an empty list.
 */
internal fun JsonElement.rows() = when {
    isJsonArray -> asJsonArray.filter(JsonElement::isJsonObject).map(JsonElement::getAsJsonObject)
    isJsonObject -> listOf(asJsonObject)
    else -> emptyList()
}

/**
 * Inserts a space at each lowercase-to-uppercase boundary and capitalises the first letter, so
 * "tableNumber" becomes "Table Number".
 */
internal fun label(key: String) = key.replace(Regex("([a-z])([A-Z])"), "$1 $2").replaceFirstChar { it.uppercase() }
/**
 * The JvmName annotations keep these wrappers from clashing on the JVM with the extension
 * functions of the same name, which compile to identical static signatures.
 */
@JvmName("labelOf")
internal fun String.label() = label(this)
@JvmName("textOf")
internal fun text(obj: JsonObject, key: String) = obj.text(key)
@JvmName("rowsOf")
internal fun rows(element: JsonElement) = element.rows()

/** A missing, blank or non-numeric value reads as zero. */
internal fun JsonObject.number(key: String): BigDecimal = text(key).toBigDecimalOrNull() ?: BigDecimal.ZERO
@JvmName("numberOf")
internal fun number(obj: JsonObject, key: String) = obj.number(key)

/** Two decimals with thousands separators; a non-numeric value reads as zero. */
internal fun amount(value: String) = "%,.2f".format((value.toBigDecimalOrNull() ?: BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP))

/** A whole quantity prints without decimals, a fractional one without trailing zeros. */
internal fun String.quantity() = toBigDecimalOrNull()?.stripTrailingZeros()?.toPlainString() ?: this

/** An ISO date-time, with or without offset, as "yyyy-MM-dd HH:mm" (or the date alone); anything else unchanged. */
internal fun String.displayDate(withTime: Boolean = true): String {
    // An offset time is first shifted into the device zone, and a local date-time is used as is.
    // Failing both, the first ten characters are tried as a date, and if that fails too the
    // original string is returned.
    val time = runCatching { OffsetDateTime.parse(this).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime() }.getOrNull()
        ?: runCatching { LocalDateTime.parse(this) }.getOrNull()
        ?: return runCatching { LocalDate.parse(take(10)).toString() }.getOrDefault(this)
    return time.format(DateTimeFormatter.ofPattern(if (withTime) "yyyy-MM-dd HH:mm" else "yyyy-MM-dd"))
}
/**
 * Falls back to "Table 5" when only tableNumber is set, then to "#" plus the id, which is "#"
 * alone when id is missing.
 */
internal fun JsonObject.title() = listOf("name", "fullName", "customerName", "description", "menuItemName", "waiterName", "date")
    .firstNotNullOfOrNull { key -> text(key).takeIf(String::isNotBlank) }
    ?: text("tableNumber").takeIf(String::isNotBlank)?.let { "Table $it" }
    ?: "#${text("id")}"

/**
 * Only Tables has a rule: a table may be deleted while not Occupied and while its activeOrderCount
 * is zero or unreadable.
 */
internal fun canDeleteManagementRecord(module: String, record: JsonObject): Boolean =
    if (module == "Tables") {
        record.text("status") != "Occupied" && (record.text("activeOrderCount").toIntOrNull() ?: 0) == 0
    } else {
        true
    }

/**
 * Offers the stock unit first and its metric partner second, and counts map to "each". An unknown
 * unit is offered as typed, and a blank one gives no choices.
 */
internal fun recipeUnitChoices(stockUnit: String): List<String> = when (stockUnit.trim().lowercase()) {
    "kg", "kilogram", "kilograms", "kgs" -> listOf("kg", "g")
    "l", "liter", "liters", "litre", "litres" -> listOf("L", "ml")
    "ml", "milliliter", "millilitre", "milliliters", "millilitres" -> listOf("ml", "L")
    "g", "gram", "grams" -> listOf("g", "kg")
    "pc", "pcs", "piece", "pieces", "each" -> listOf("each")
    else -> stockUnit.trim().takeIf { it.isNotBlank() }?.let { listOf(it) } ?: emptyList()
}

internal fun dashboardPath(date: LocalDate, zone: ZoneId = ZoneId.systemDefault()): String {
    // The offset is taken at the start of that day in the given zone, so on a daylight-saving
    // change day the midnight offset is sent; for example, UTC+06:30 gives 390.
    val utcOffsetMinutes = date.atStartOfDay(zone).offset.totalSeconds / 60
    return "orders/dashboard?date=$date&utcOffsetMinutes=$utcOffsetMinutes"
}
