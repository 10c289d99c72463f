package com.eltator.waiter

/** The document's kitchen ticket as printer text, laid out for the paper width in millimetres. */
fun kitchenOrderBytes(document: RestaurantPrintDocument, paperMm: Int): ByteArray =
    printerBytes(document.copy(kitchen = true).thermalText(paperMm))

/** ESC @ resets the printer, then the text, a few blank lines to clear the cutter, and GS V cut. */
internal fun printerBytes(text: String): ByteArray =
    byteArrayOf(0x1B, 0x40) + (text + "\n\n\n").toByteArray(Charsets.UTF_8) + byteArrayOf(0x1D, 0x56, 0x01)
