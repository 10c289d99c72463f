package com.eltator.waiter

import com.google.gson.JsonObject

/**
 * An open record form: path is relative to "api/", value seeds the fields and is the base of the
 * request body.
 */
data class Editor(
    val title: String,
    val path: String,
    val method: String,
    val fields: List<FormField>,
    val value: JsonObject = JsonObject(),
)
