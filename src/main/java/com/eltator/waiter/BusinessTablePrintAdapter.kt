/*
 * Lays out and prints a business report as a landscape table in a framed PDF, splitting rows
 * across as many pages as needed. The print framework calls onLayout first: it sizes the columns
 * from their weights, wraps each cell into lines, measures each row's height and groups rows into
 * per-page index ranges. onWrite then reads those stored widths, rows and ranges to draw each
 * requested page. Every page repeats the document header, the column header row and a footer, and
 * fitText shortens any text that does not fit its width with an ellipsis.
 */
package com.eltator.waiter

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.pdf.PrintedPdfDocument

class BusinessTablePrintAdapter(
    private val context: Context,
    private val report: BusinessReportDocument
) : PrintDocumentAdapter() {
    /**
     * A4 landscape is used only until onLayout replaces it with the attributes the framework
     * supplies; onWrite builds its document from whatever was stored last.
     */
    private var attributes: PrintAttributes = PrintAttributes.Builder()
        .setMediaSize(PrintAttributes.MediaSize.ISO_A4.asLandscape())
        .build()
    /**
     * These three fields are filled by onLayout and read by drawBusinessPage, so writing relies on
     * a layout having run with the same report.
     */
    private var preparedRows: List<PreparedRow> = emptyList()
    /**
     * One empty range means a single page, which drawBusinessPage renders with a placeholder line.
     */
    private var pages: List<IntRange> = listOf(IntRange.EMPTY)
    private var columnWidths: List<Float> = emptyList()

    private val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 9f
        color = Color.rgb(37, 50, 65)
    }
    private val headerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 9f
        color = Color.WHITE
        typeface = Typeface.DEFAULT_BOLD
    }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(196, 205, 215)
        style = Paint.Style.STROKE
        strokeWidth = .6f
    }

    /**
     * The sizes below are in PDF points, the canvas unit of PrintedPdfDocument.
     */
    private val rowPadding = 5f
    private val lineHeight = 12f
    private val tableHeaderHeight = 25f
    private val documentHeaderHeight = 88f
    private val footerHeight = 20f
    private val safePageMargin = 24f
    private val framePadding = 10f

    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes,
        cancellationSignal: CancellationSignal,
        callback: LayoutResultCallback,
        extras: Bundle?
    ) {
        if (cancellationSignal.isCanceled) {
            callback.onLayoutCancelled()
            return
        }
        attributes = newAttributes
        // This document is created only to read the page content area for the new attributes, and
        // it is closed again below.
        val pdf = PrintedPdfDocument(context, attributes)
        val content = reportRect(pdf.pageContentRect)
        // A total of 1 in place of zero avoids dividing by zero when there are no columns or all
        // weights are zero. Example: weights 2, 1, 1 on a 700-wide area give 350, 175 and 175.
        val totalWeight = report.columns.sumOf { it.weight.toDouble() }.toFloat().takeIf { it > 0f } ?: 1f
        columnWidths = report.columns.map { content.width() * (it.weight / totalWeight) }

        preparedRows = report.rows.map { row ->
            val cells = report.columns.indices.map { index ->
                wrapCell(row.getOrNull(index).orEmpty(), bodyPaint, columnWidths[index] - rowPadding * 2, report.maxCellLines)
            }
            // Height is the tallest cell's line count times 12 plus 10 for padding, so a 3-line
            // cell gives 46. A row with no columns counts as one line.
            val cellHeight = (cells.maxOfOrNull { it.size } ?: 1) * lineHeight + rowPadding * 2
            PreparedRow(cells, cellHeight)
        }

        // The space left for rows on each page, after the document header, table header and footer
        // are taken out.
        val availableHeight = content.height() - documentHeaderHeight - tableHeaderHeight - footerHeight
        val rowPages = mutableListOf<IntRange>()
        var usedHeight = 0f
        var start = 0
        preparedRows.forEachIndexed { index, row ->
            if (index > start && row.height + usedHeight > availableHeight) {
                rowPages += start until index
                usedHeight = 0f
                start = index
            }
            // A row taller than the page still takes at most one full page
            usedHeight += row.height.coerceAtMost(availableHeight)
        }
        // With no rows, one empty range still produces one page.
        rowPages += if (preparedRows.isNotEmpty()) start until preparedRows.size else IntRange.EMPTY
        pages = rowPages
        pdf.close()

        callback.onLayoutFinished(
            PrintDocumentInfo.Builder(report.title)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(pages.size)
                .build(),
            true
        )
    }

    override fun onWrite(
        requestedPages: Array<out PageRange>,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal,
        callback: WriteResultCallback
    ) {
        val pdf = PrintedPdfDocument(context, attributes)
        val written = mutableListOf<PageRange>()
        try {
            for (index in pages.indices) {
                if (cancellationSignal.isCanceled) {
                    callback.onWriteCancelled()
                    return
                }
                // PageRange bounds are inclusive, so a requested range of 0 to 2 takes pages 0, 1
                // and 2.
                val requested = requestedPages.any { index >= it.start && index <= it.end }
                if (!requested) continue
                val page = pdf.startPage(index)
                drawBusinessPage(page.canvas, page.info.contentRect, index)
                pdf.finishPage(page)
                written += PageRange(index, index)
            }
            // The auto-close stream also closes the destination descriptor once the use block
            // ends.
            ParcelFileDescriptor.AutoCloseOutputStream(destination).use { output ->
                pdf.writeTo(output)
                output.flush()
            }
            callback.onWriteFinished(written.toTypedArray())
        } catch (error: Exception) {
            // Any failure while drawing or writing is reported through the callback. The finally
            // block closes the document here, on success and on the cancel return alike.
            callback.onWriteFailed(error.message)
        } finally {
            pdf.close()
        }
    }

    /**
     * Insets the page content area by 24 points on each side for the outer border.
     */
    private fun framedRect(rect: Rect) = RectF(rect).apply {
        inset(safePageMargin, safePageMargin)
    }

    /**
     * Insets another 10 points inside the border, so report content is 68 points narrower and
     * shorter than the page content area.
     */
    private fun reportRect(rect: Rect) = framedRect(rect).apply {
        inset(framePadding, framePadding)
    }

    private fun drawBusinessPage(canvas: Canvas, rect: Rect, pageIndex: Int) {
        val framed = framedRect(rect)
        canvas.drawRect(framed, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(170, 181, 191)
            style = Paint.Style.STROKE
            strokeWidth = 1f
        })

        val content = reportRect(rect)
        val left = content.left
        val right = content.right
        val top = content.top
        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(22, 32, 44)
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
        }
        val leftTitlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(24, 86, 108)
            textSize = 18f
            typeface = Typeface.DEFAULT_BOLD
        }
        val metaPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(91, 105, 120)
            textSize = 8.5f
        }

        // Baselines are fixed offsets from the content top and lie within the 88-point document
        // header band.
        canvas.drawText(report.shopName, left, top + 18f, leftTitlePaint)
        if (report.shopDetails.isNotBlank()) {
            // Shop details are limited to 55% of the width so they stay clear of the right-aligned
            // page text on the same band.
            canvas.drawText(fitText(report.shopDetails, metaPaint, (right - left) * 0.55f), left, top + 32f, metaPaint)
        }
        canvas.drawText(report.title, left, top + 55f, titlePaint)
        canvas.drawText(fitText(report.subtitle, metaPaint, right - left), left, top + 69f, metaPaint)
        val pageText = "Generated ${report.generatedAt}  ·  Page ${pageIndex + 1} of ${pages.size}"
        // Right-aligned by subtracting the measured text width from the right edge.
        canvas.drawText(pageText, right - metaPaint.measureText(pageText), top + 18f, metaPaint)

        if (report.summary.isNotEmpty()) {
            val formattedSummary = report.summary.joinToString("    ") { "${it.first}: ${it.second}" }
            val summaryPaint = Paint(metaPaint).apply {
                color = Color.rgb(24, 86, 108)
                typeface = Typeface.DEFAULT_BOLD
            }
            // The summary shares the title's baseline, so it is held to 42% of the width on the
            // right side.
            val maxSummaryWidth = (right - left) * .42f
            val fitted = fitText(formattedSummary, summaryPaint, maxSummaryWidth)
            canvas.drawText(fitted, right - summaryPaint.measureText(fitted), top + 55f, summaryPaint)
        }

        val headerTop = top + documentHeaderHeight
        canvas.drawRect(left, headerTop, right, headerTop + tableHeaderHeight, Paint().apply {
            color = Color.rgb(35, 66, 82)
            style = Paint.Style.FILL
        })
        var x = left
        report.columns.forEachIndexed { index, column ->
            val width = columnWidths[index]
            val text = fitText(column.title, headerPaint, width - rowPadding * 2)
            // Numeric columns are right-aligned inside their padding, and others are left-aligned.
            val textX = if (column.numeric) x + width - rowPadding - headerPaint.measureText(text) else x + rowPadding
            canvas.drawText(text, textX, headerTop + 16f, headerPaint)
            canvas.drawLine(x, headerTop, x, headerTop + tableHeaderHeight, linePaint)
            x += width
        }
        canvas.drawLine(right, headerTop, right, headerTop + tableHeaderHeight, linePaint)

        var y = headerTop + tableHeaderHeight
        val rowsForPage = pages[pageIndex]
        if (rowsForPage.isEmpty()) {
            canvas.drawText("No records available", left + rowPadding, y + 18f, bodyPaint)
        }
        rowsForPage.forEach { rowIndex ->
            val row = preparedRows[rowIndex]
            // Stripes follow the row's index across the whole report, not its position on the
            // page, so the banding continues across page breaks.
            if (rowIndex % 2 == 1) {
                canvas.drawRect(left, y, right, y + row.height, Paint().apply { color = Color.rgb(244, 247, 249) })
            }
            var drawX = left
            row.cells.forEachIndexed { columnIndex, cellLines ->
                val width = columnWidths[columnIndex]
                cellLines.forEachIndexed { lineIndex, line ->
                    val textX = if (report.columns[columnIndex].numeric) drawX + width - rowPadding - bodyPaint.measureText(line) else drawX + rowPadding
                    // The first baseline sits 9 points below the top padding, and each further
                    // line is 12 points lower.
                    canvas.drawText(line, textX, y + rowPadding + 9f + lineIndex * lineHeight, bodyPaint)
                }
                canvas.drawLine(drawX, y, drawX, y + row.height, linePaint)
                drawX += width
            }
            canvas.drawLine(right, y, right, y + row.height, linePaint)
            canvas.drawLine(left, y + row.height, right, y + row.height, linePaint)
            y += row.height
        }

        // The count covers every row in the report, not only the rows on this page.
        val footerText = "Versa Restaurant Management · ${report.rows.size} record${if (report.rows.size == 1) "" else "s"}"
        canvas.drawText(footerText, left, content.bottom - 5f, metaPaint)
    }

    private fun wrapCell(value: String, paint: Paint, width: Float, maxLines: Int): List<String> {
        // Runs of whitespace, including newlines, collapse to single spaces before splitting into
        // words.
        val words = value.replace(Regex("\\s+"), " ").trim().split(' ').filter { it.isNotBlank() }
        // Empty input still yields one empty line, so the row keeps a one-line height.
        if (words.isEmpty()) return listOf("")
        val lines = mutableListOf<String>()
        var current = ""
        for (word in words) {
            val candidate = if (current.isBlank()) word else "$current $word"
            if (paint.measureText(candidate) <= width) {
                current = candidate
                continue
            }
            if (current.isNotBlank()) lines += current
            // A single word wider than the cell is cut with fitText rather than split across
            // lines.
            current = if (paint.measureText(word) <= width) word else fitText(word, paint, width)
            // Once maxLines - 1 lines are full, the loop stops and current holds the last line.
            if (lines.size >= maxLines - 1) break
        }
        if (lines.size < maxLines && current.isNotBlank()) lines += current
        val rendered = words.joinToString(" ")
        val lastIndex = lines.lastIndex
        // If the lines no longer rejoin to the full text, words were dropped, so the last line
        // gets an ellipsis. Example: with maxLines 2 and words a, b and c, where each fits a line
        // only alone, the lines are a and b. Since "a b" differs from "a b c", b becomes "b…".
        if (rendered != lines.joinToString(" ") && lastIndex >= 0) {
            lines[lastIndex] = fitText(lines[lastIndex] + "…", paint, width)
        }
        return lines.take(maxLines)
    }

    private fun fitText(value: String, paint: Paint, width: Float): String {
        if (paint.measureText(value) <= width) return value
        val suffix = "…"
        // The count is the number of characters that fit in the width left after the ellipsis. It
        // is kept at one or more, so the result never shrinks to the ellipsis alone.
        val count = paint.breakText(value, true, (width - paint.measureText(suffix)).coerceAtLeast(1f), null).coerceAtLeast(1)
        return value.take(count) + suffix
    }

    /**
     * Holds the wrapped lines for each column in column order, and the row height in points
     * computed during layout.
     */
    private data class PreparedRow(val cells: List<List<String>>, val height: Float)
}
