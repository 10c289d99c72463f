package com.eltator.waiter

/**
 * A kitchen ticket of these lines as printer text: each line is "quantity x name", wrapped to the
 * paper's character width (32 on 58 mm, 42 on 80 mm, as thermalText), with its instructions below.
 */
fun kitchenOrderBytes(items: List<RestaurantPrintItem>, paperMm: Int): ByteArray {
    val width = if (paperMm == 58) 32 else 42
    val text = buildString {
        appendLine("=".repeat(width))
        appendLine("KITCHEN ORDER".padStart((width + 13) / 2))
        appendLine("=".repeat(width))
        items.forEach { item ->
            printerRows("${item.quantity} x ${item.name}", width).forEach { appendLine(it) }
            if (item.instructions.isNotBlank()) printerRows("  * ${item.instructions}", width).forEach { appendLine(it) }
        }
        appendLine("=".repeat(width))
    }
    return printerBytes(text)
}

/** Words filled greedily into rows of at most width characters; a longer word is cut. */
private fun printerRows(text: String, width: Int): List<String> {
    val rows = mutableListOf<String>()
    var row = ""
    text.trim().split(Regex("\\s+")).filter { it.isNotBlank() }.forEach { word ->
        val candidate = if (row.isBlank()) word else "$row $word"
        if (candidate.length <= width) row = candidate else {
            if (row.isNotBlank()) rows += row
            row = word.take(width)
        }
    }
    if (row.isNotBlank()) rows += row
    return rows
}

/** ESC @ resets the printer, then the text, a few blank lines to clear the cutter, and GS V cut. */
internal fun printerBytes(text: String): ByteArray =
    byteArrayOf(0x1B, 0x40) + (text + "\n\n\n").toByteArray(Charsets.UTF_8) + byteArrayOf(0x1D, 0x56, 0x01)
