/*
 * Starts Android print jobs for receipts, kitchen orders and business reports. Receipts and
 * kitchen orders go through RestaurantReceiptPrintAdapter, and business reports through
 * BusinessTablePrintAdapter on A4 landscape. The file also estimates receipt paper height and
 * wraps text to a pixel width.
 */
package com.eltator.waiter

import android.content.Context
import android.graphics.Paint
import android.print.PrintAttributes
import android.print.PrintManager

fun printRestaurantDocument(context: Context, printDocument: RestaurantPrintDocument, paperMm: Int = 80) {
    val manager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
    val attributes = receiptPrintAttributes(printDocument, paperMm)
    // The job name follows the kitchen flag, so kitchen tickets and invoices can be told apart in
    // the print queue.
    manager.print(
        if (printDocument.kitchen) "Kitchen Order #${printDocument.orderId}" else "Invoice #${printDocument.orderId}",
        RestaurantReceiptPrintAdapter(context, printDocument),
        attributes
    )
}

/**
 * Sums fixed point costs per section. For example, a kitchen ticket with two items, one having
 * instructions, and no notes or charges gives 185+20+38+35+30 = 308 points, and 308/72*1000 = 4277
 * mils. Results are clamped to 3.6–20 inches.
 */
fun receiptPaperHeightMils(receipt: RestaurantPrintDocument): Int {
    val basePoints = if (receipt.kitchen) 185 else 280
    val itemPoints = receipt.items.sumOf { item -> (if (item.instructions.isBlank()) 20 else 38).toInt() }
    val notePoints = if (receipt.notes.isBlank()) 0 else 42
    val chargePoints = receipt.charges.size * 15
    val totalsPoints = if (receipt.kitchen) 35 else 100
    val footerPoints = 30
    val totalPoints = basePoints + itemPoints + notePoints + chargePoints + totalsPoints + footerPoints
    // Points are 1/72 inch; the result is in thousandths of an inch.
    return ((totalPoints / 72f) * 1000).toInt().coerceIn(3_600, 20_000)
}

/**
 * Greedy word wrap after collapsing whitespace. A word wider than width still gets its own line
 * unbroken, and blank input yields one empty line, never an empty list.
 */
internal fun wrapReceiptText(value: String, paint: Paint, width: Float): List<String> {
    val words = value.replace(Regex("\\s+"), " ").trim().split(' ').filter { it.isNotBlank() }
    if (words.isEmpty()) return listOf("")
    val lines = mutableListOf<String>()
    var current = ""
    words.forEach { word ->
        val next = if (current.isBlank()) word else "$current $word"
        if (paint.measureText(next) <= width) current = next
        else {
            if (current.isNotBlank()) lines += current
            current = word
        }
    }
    if (current.isNotBlank()) lines += current
    return lines
}

fun printBusinessReport(context: Context, report: BusinessReportDocument) {
    val manager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
    // Margins are in thousandths of an inch, so 400 gives 0.4 inch on each side.
    val attributes = PrintAttributes.Builder()
        .setMediaSize(PrintAttributes.MediaSize.ISO_A4.asLandscape())
        .setMinMargins(PrintAttributes.Margins(400, 400, 400, 400))
        .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
        .build()
    manager.print(report.title, BusinessTablePrintAdapter(context, report), attributes)
}
