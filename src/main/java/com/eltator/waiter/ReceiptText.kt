/*
 * Turns an order JSON object and optional shop settings into a printable customer receipt or
 * kitchen ticket, and renders that as thermal text. receiptDocument reads the items and, for
 * customer receipts, merges identical lines. It then adds expense and fee charges, subtracts a
 * percentage discount, taxes the non-negative subtotal and shows the creation time in the system
 * zone. Numeric fields are parsed with the OrNull parsers, so values that don't parse fall back to
 * zero or one. receiptText just builds the document and hands it to thermalText.
 */
package com.eltator.waiter

import com.google.gson.JsonObject
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

fun receiptDocument(
    order: JsonObject,
    settings: JsonObject? = null,
    kitchen: Boolean = false
): RestaurantPrintDocument {
    // The rate comes from the order first, then from settings, then defaults to zero. It is
    // clamped to 0..100, so 120 prints and taxes as 100.
    val taxRate = text(order, "taxRate").toBigDecimalOrNull()
        ?: settings?.let { text(it, "taxRate") }?.toBigDecimalOrNull()
        ?: BigDecimal.ZERO
    val normalizedTaxRate = taxRate
        .coerceIn(BigDecimal.ZERO, BigDecimal(100))
    // "orderItems" wins over "items"; if neither array exists, the receipt has no item lines.
    val items = (order.getAsJsonArray("orderItems") ?: order.getAsJsonArray("items"))
        ?.map { it.asJsonObject }
        .orEmpty()
    // Kitchen tickets keep every line; customer receipts merge identical lines.
    val groups = if (kitchen) {
        items.map { listOf(it) }
    } else {
        // Lines share a group only when id, name, unit price, FOC flag and trimmed instructions
        // all match. A zero or unparsable quantity counts as one, which keeps the division from
        // failing. A missing unit price is derived from the subtotal, for example 9 / 3 =
        // 3.00000000. stripTrailingZeros makes that key equal to a stated price of 3.
        items.groupBy { item ->
            val quantity = text(item, "quantity")
                .toBigDecimalOrNull()
                ?.takeIf { it.signum() != 0 }
                ?: BigDecimal.ONE
            val unitPrice = text(item, "unitPrice").toBigDecimalOrNull()
                ?: (text(item, "subtotal").toBigDecimalOrNull() ?: BigDecimal.ZERO)
                    .divide(quantity, 8, RoundingMode.HALF_UP)
            listOf(
                text(item, "menuItemId"),
                text(item, "menuItemName"),
                unitPrice.stripTrailingZeros().toPlainString(),
                text(item, "isFoc").ifBlank { "false" },
                text(item, "specialInstructions").trim()
            )
        }.values.toList()
    }
    val receiptItems = groups.map { group ->
        val first = group.first()
        // Integer quantities are summed, so a decimal quantity such as "1.5" adds 0. The name, FOC
        // marker and instructions are taken from the first line of the group.
        RestaurantPrintItem(
            quantity = group.sumOf { text(it, "quantity").toIntOrNull() ?: 0 }.toString(),
            name = text(first, "menuItemName") + if (text(first, "isFoc") == "true") " · FOC" else "",
            subtotal = group.fold(BigDecimal.ZERO) { total, item ->
                total + (text(item, "subtotal").toBigDecimalOrNull() ?: BigDecimal.ZERO)
            },
            instructions = text(first, "specialInstructions")
        )
    }
    // With no item lines, the order's totalAmount stands in as the subtotal.
    val itemsTotal = if (receiptItems.isEmpty()) {
        text(order, "totalAmount").toBigDecimalOrNull() ?: BigDecimal.ZERO
    } else {
        receiptItems.fold(BigDecimal.ZERO) { total, item -> total + item.subtotal }
    }
    val expenseCharges = order.getAsJsonArray("expenses")?.map {
        val expense = it.asJsonObject
        RestaurantPrintCharge(
            text(expense, "description"),
            text(expense, "amount").toBigDecimalOrNull() ?: BigDecimal.ZERO
        )
    }.orEmpty()
    val discountPercent = text(order, "discountPercent").toBigDecimalOrNull()
    // The discount applies to the items total only, not to charges. For example, 250 at 10 percent
    // gives 25.00 after rounding to two places.
    val discountAmount = (itemsTotal * (discountPercent ?: BigDecimal.ZERO)).divide(BigDecimal(100))
        .setScale(2, RoundingMode.HALF_UP)
    val charges = if (kitchen) {
        emptyList()
    } else {
        // Charges of zero are dropped so they don't print. The discount label shows the raw
        // percent text, or 0 when blank.
        expenseCharges + listOf(
            RestaurantPrintCharge("Table charge", text(order, "tableCharge").toBigDecimalOrNull() ?: BigDecimal.ZERO),
            RestaurantPrintCharge("Service charge", text(order, "serviceCharge").toBigDecimalOrNull() ?: BigDecimal.ZERO),
            RestaurantPrintCharge("Delivery fee", text(order, "deliveryFee").toBigDecimalOrNull() ?: BigDecimal.ZERO),
            RestaurantPrintCharge("Discount (${text(order, "discountPercent").ifBlank { "0" }}%)", -discountAmount)
        ).filter { it.amount.signum() != 0 }
    }
    val chargesTotal = charges.fold(BigDecimal.ZERO) { total, charge -> total + charge.amount }
    // Flooring at zero means a discount bigger than items plus charges yields no tax and a zero
    // total.
    val taxableSubtotal = (itemsTotal + chargesTotal).max(BigDecimal.ZERO)
    val taxAmount = (taxableSubtotal * normalizedTaxRate).divide(BigDecimal(100))
        .setScale(2, RoundingMode.HALF_UP)
    // For completed orders, a parsable stored totalAmount is printed as is. Otherwise the total is
    // recomputed, for example a taxable 100 at 5 percent gives 105.00.
    val total = if (text(order, "status") == "Completed") {
        text(order, "totalAmount").toBigDecimalOrNull() ?: (taxableSubtotal + taxAmount)
    } else {
        taxableSubtotal + taxAmount
    }
    val formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
    val rawCreatedAt = text(order, "createdAt")
    // An offset timestamp is tried first, then a local one read as UTC. If both fail, the current
    // local time is used.
    val createdAt = runCatching {
        OffsetDateTime.parse(rawCreatedAt).atZoneSameInstant(ZoneId.systemDefault()).format(formatter)
    }.recoverCatching {
        LocalDateTime.parse(rawCreatedAt).atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.systemDefault()).format(formatter)
    }.getOrDefault(LocalDateTime.now().format(formatter))
    return RestaurantPrintDocument(
        kitchen = kitchen,
        shopName = settings?.let { text(it, "shopName") }
            .orEmpty().ifBlank { "Restaurant" },
        shopAddress = settings?.let { text(it, "shopAddress") }.orEmpty(),
        shopPhone = settings?.let { text(it, "shopPhone") }.orEmpty(),
        logoUrl = settings?.let { text(it, "logoUrl") }.orEmpty(),
        currency = settings?.let { text(it, "currencySymbol") }.orEmpty(),
        orderId = text(order, "orderId").ifBlank { text(order, "id") },
        tableNumber = if (text(order, "isTakeaway") == "true") {
            "Takeaway"
        } else {
            text(order, "tableNumber")
        },
        waiterName = text(order, "waiterName").ifBlank { text(order, "staffName") },
        createdAt = createdAt,
        items = receiptItems,
        charges = charges,
        subtotal = itemsTotal,
        taxRate = normalizedTaxRate,
        tax = taxAmount,
        total = total,
        notes = text(order, "notes")
    )
}

fun receiptText(
    order: JsonObject,
    settings: JsonObject? = null,
    kitchen: Boolean = false
): String =
    receiptDocument(order, settings, kitchen).thermalText()
