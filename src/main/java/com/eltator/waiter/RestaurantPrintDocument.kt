/*
 * Models a restaurant order, with BigDecimal fields made serializable, and renders it as
 * fixed-width text for thermal printers. thermalText picks a column width from the paper size,
 * then builds either a kitchen ticket (header, items, instructions, notes) or a customer invoice
 * (shop header, priced items, charges, totals, closing line). The helpers center, rule and sides
 * append to the same StringBuilder at the shared width, and sides relies on wrapped to fit a left
 * column beside a right-aligned amount.
 */
@file:UseSerializers(BigDecimalSerializer::class)

package com.eltator.waiter

import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers
import java.math.BigDecimal
import java.math.RoundingMode

@Serializable
data class RestaurantPrintDocument(
    val kitchen: Boolean,
    val shopName: String,
    val shopAddress: String,
    val shopPhone: String,
    val logoUrl: String,
    val currency: String,
    val orderId: String,
    val tableNumber: String,
    val waiterName: String,
    val createdAt: String,
    val items: List<RestaurantPrintItem>,
    val charges: List<RestaurantPrintCharge>,
    val subtotal: BigDecimal,
    val taxRate: BigDecimal,
    val tax: BigDecimal,
    val total: BigDecimal,
    val notes: String
) {
    /**
     * Rounds half up to two decimals: currency "USD" and 3.145 give "USD 3.15". trim drops the
     * leading space when currency is blank.
     */
    fun money(value: BigDecimal): String = "$currency ${value.setScale(2, RoundingMode.HALF_UP).toPlainString()}".trim()

    fun thermalText(paperMm: Int = 80, emphasizeQuantity: Boolean = false): String {
        // Only 58 mm paper gets 32 columns; every other value, including the default 80, gets 42.
        val width = if (paperMm == 58) 32 else 42
        val text = buildString {
            if (kitchen) {
                rule(width, '=')
                center(width, "KITCHEN ORDER")
                rule(width, '=')
            } else {
                if (shopName.isNotBlank()) wrapped(width, shopName).forEach { center(width, it) }
                if (shopAddress.isNotBlank()) wrapped(width, shopAddress).forEach { center(width, it) }
                if (shopPhone.isNotBlank()) center(width, "" + shopPhone)
                appendLine()
                center(width, "INVOICE")
                rule(width, '=')
            }
            appendLine("Order #$orderId")
            appendLine(if (tableNumber == "Takeaway") "Service: Takeaway" else "Table $tableNumber")
            if (waiterName.isNotBlank()) appendLine("Waiter: $waiterName")
            appendLine("Date: $createdAt")
            rule(width)
            if (!kitchen) {
                sides(width, "Item / Qty", "Total")
                rule(width)
            }
            // Kitchen tickets list items without prices, wrapped to the full width; invoices put
            // each item's subtotal in the right column via sides.
            items.forEach { item ->
                val left = item.quantity + "" + item.name
                if (kitchen) wrapped(width, left).forEach { appendLine(it) } else sides(width, left, money(item.subtotal))
                if (item.instructions.isNotBlank()) wrapped(width, "  * ${item.instructions}").forEach { appendLine(it) }
            }
            if (notes.isNotBlank()) {
                rule(width)
                appendLine(if (kitchen) "ORDER NOTES: ${notes.trim()}" else "Notes: ${notes.trim()}")
            }
            if (!kitchen) {
                if (charges.isNotEmpty()) {
                    rule(width)
                    charges.forEach { appendLine("${it.name}: ${money(it.amount)}") }
                }
                rule(width)
                appendLine("Subtotal: ${money(subtotal)}")
                appendLine("" + taxRate.stripTrailingZeros().toPlainString() + "%): ${money(tax)}")
                appendLine("Total: ${money(total)}")
                rule(width, '=')
                center(width, "THANK YOU! PLEASE COME AGAIN.")
            } else {
                rule(width, '=')
            }
        }
        return if (emphasizeQuantity) Regex("").replace(text) { "" + it.value + "" } else text
    }

    /**
     * Truncates text to the width, then pads the left by half the spare room: width 42 and a
     * 7-character text give padStart(24), which is 17 spaces.
     */
    private fun StringBuilder.center(width: Int, text: String) = appendLine(text.take(width).padStart((width + text.take(width).length) / 2))
    private fun StringBuilder.rule(width: Int, char: Char = '-') = appendLine(char.toString().repeat(width))
    /**
     * Greedily joins words while the row fits usable, and cuts a word longer than usable down to
     * usable. Blank input still returns one empty row, so callers can safely call last().
     */
    private fun wrapped(width: Int, text: String, usable: Int = width): List<String> {
        val rows = mutableListOf<String>()
        val words = text.trim().split(Regex("")).filter { it.isNotBlank() }
        var row = ""
        words.forEach { word ->
            val candidate = if (row.isBlank()) word else "$row $word"
            if (candidate.length <= usable) {
                row = candidate
            } else {
                if (row.isNotBlank()) rows += row
                row = word.take(usable)
            }
        }
        if (row.isNotBlank()) rows += row
        return rows.ifEmpty { listOf("") }
    }

    private fun StringBuilder.sides(width: Int, left: String, right: String) {
        // Leaves room for the right text plus one space, and never goes below 1. Width 42 and a
        // 9-character amount give leftWidth 32, so the last left row is padded to 33 and then the
        // amount is appended.
        val leftWidth = (width - right.length - 1).coerceAtLeast(1)
        val leftRows = wrapped(width, left, leftWidth)
        leftRows.dropLast(1).forEach { appendLine(it) }
        appendLine(leftRows.last().padEnd(leftWidth + 1) + right.take(width - leftWidth - 1))
    }
}
