package com.eltator.waiter

import kotlinx.serialization.json.Json

/**
 * The invoice in this JSON (a serialized RestaurantPrintDocument) as printer text laid out for the
 * paper width in millimetres.
 */
fun dataBytes(json: String, width: Int): ByteArray =
    printerBytes(Json.decodeFromString(RestaurantPrintDocument.serializer(), json).thermalText(width))
