/*
 * Holds one back-office screen's title, API path, form fields and permitted actions.
 */
package com.eltator.waiter

internal data class ManagementModule(
    val title: String,
    val path: String,
    val fields: List<FormField> = emptyList(),
    val editable: Boolean = true,
    val deletable: Boolean = true,
    val singleton: Boolean = false,
)
