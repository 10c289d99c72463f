package com.eltator.waiter

/**
 * One field of a record form. kind is text, int, decimal, percentage, signed, bool, date, pin,
 * choice or reference; source names the lookup list that a reference picks from.
 */
data class FormField(
    val key: String,
    val label: String,
    val kind: String = "text",
    val required: Boolean = true,
    val source: String = "",
    val options: List<String> = emptyList(),
    val initial: String = "",
)
