package com.eltator.waiter

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * A printable A4 register: shop header, title and subtitle, a weighted table and summary pairs.
 * Cells longer than maxCellLines lines are cut with an ellipsis.
 */
data class BusinessReportDocument(
    val shopName: String,
    val shopDetails: String,
    val title: String,
    val subtitle: String,
    val columns: List<BusinessReportColumn>,
    val rows: List<List<String>>,
    val summary: List<Pair<String, String>> = emptyList(),
    val fontSize: Int = 9,
    val generatedAt: String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")),
    val maxCellLines: Int = 3
)
