/*
 * Builds a printable sold-menu report document from the record's soldMenuReport JSON and the shop
 * settings, and soldMenuCsv turns any such document into CSV text.
 */
package com.eltator.waiter

import com.google.gson.JsonObject
import java.math.BigDecimal

fun soldMenuReport(record: JsonObject, settings: JsonObject?): BusinessReportDocument {
    // A missing or non-object soldMenuReport throws IllegalStateException with this message.
    val report = record.get("soldMenuReport")?.takeIf { it.isJsonObject }?.asJsonObject
        ?: error("Update the API and refresh the dashboard to export sold menu details.")
    val columns = report.getAsJsonArray("columns").map { element ->
        val title = element.asString
        // Relative column widths: Menu item at 2.8 is four times Quantity at 0.7.
        val weight = when (title) {
            "Menu item" -> 2.8f
            "Item ID" -> .65f
            "Quantity" -> .7f
            "FOC" -> .6f
            "Sold price" -> 1.1f
            else -> 1.2f
        }
        // The flag is true only for Quantity, Sold price, FOC and Total.
        BusinessReportColumn(title, weight, title in listOf("Quantity", "Sold price", "FOC", "Total"))
    }
    return BusinessReportDocument(
        settings?.text("shopName").orEmpty().ifBlank { "Restaurant" },
        settings?.text("shopAddress").orEmpty(),
        "Sold menu",
        "${report.text("date")} · ${settings?.text("currencySymbol").orEmpty()}",
        columns,
        report.getAsJsonArray("rows").map { row -> row.asJsonArray.map { it.asString } },
        fontSize = 12
    )
}

// Prefixes cells that a spreadsheet would evaluate as a formula; plain negative numbers stay as they are.
private fun soldMenuCsvCell(value: String): String {
    // -5 parses as a BigDecimal and stays, but -SUM(A1) fails to parse and gets the apostrophe.
    val formulaRisk = value.trimStart().let {
        it.startsWith("=") || it.startsWith("+") || it.startsWith("@") ||
            it.startsWith("-") && runCatching { BigDecimal(it) }.isFailure
    }
    val safe = if (formulaRisk) "'$value" else value
    // Every cell is quoted with inner quotes doubled, so commas and line breaks stay in the cell.
    return "\"${safe.replace("\"", "\"\"")}\""
}

/**
 * After the byte order mark, rows end in CRLF: shop name, title and subtitle first, then column
 * titles, then data.
 */
fun soldMenuCsv(report: BusinessReportDocument): String =
    "\ufeff" + (listOf(listOf(report.shopName, report.title, report.subtitle), report.columns.map { it.title }) + report.rows)
        .joinToString("\r\n") { row -> row.joinToString(",") { soldMenuCsvCell(it) } }
