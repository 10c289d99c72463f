package com.eltator.waiter

/**
 * One table column; weight is its share of the page width and numeric columns are right-aligned.
 */
data class BusinessReportColumn(
    val title: String,
    val weight: Float = 1f,
    val numeric: Boolean = false
)
