/*
 * Renders a restaurant order as a PDF for the Android print framework, either as a kitchen ticket
 * or as a customer invoice with logo, item table, charges and totals. onLayout calls layout, which
 * runs the shared draw routine against throwaway canvases only to count the pages it needs.
 * onWrite calls writePdf, which replays the same draw routine and keeps only the pages inside the
 * requested ranges. draw moves a vertical cursor down the page and asks its nextPage callback for
 * a fresh canvas whenever a block would cross the bottom, so counting and writing break pages at
 * the same points. writePdf reuses the attributes stored by the latest layout, so layout must run
 * before a write.
 */
package com.eltator.waiter

import android.content.Context
import android.graphics.Canvas
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OperationCanceledException
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.pdf.PrintedPdfDocument
import kotlin.io.use
import kotlin.math.max
import kotlin.math.min

class RestaurantReceiptPrintAdapter(
    private val context: Context,
    private val receipt: RestaurantPrintDocument
) : PrintDocumentAdapter() {
    /**
     * Holds A4 until onLayout supplies the chosen attributes; writePdf uses whatever was stored
     * last.
     */
    private var attributes = PrintAttributes.Builder()
        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
        .build()
    /**
     * Starts at 1 because drawing always begins on one page; each page break adds one.
     */
    private var pageCount = 1
    private val regular = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = 9.6f
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
    }
    /**
     * These paints copy regular or bold, so they keep black colour and anti-aliasing; bold swaps
     * the monospace typeface for the default bold one.
     */
    private val small = Paint(regular).apply { textSize = 8.2f }
    private val bold = Paint(regular).apply { typeface = Typeface.DEFAULT_BOLD }
    private val heading = Paint(bold).apply { textSize = 15f }
    private val totalPaint = Paint(bold).apply { textSize = 13.5f }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        strokeWidth = 0.8f
        style = Paint.Style.STROKE
    }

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
        try {
            // layout may throw, and the catch below reports that as a failed layout.
            pageCount = layout(newAttributes)
            // The second argument reports changed content only when the attributes differ, so an
            // identical relayout keeps the earlier result.
            callback.onLayoutFinished(
                PrintDocumentInfo.Builder(
                    if (receipt.kitchen) "Kitchen order" else "Invoice"
                ).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(pageCount)
                    .build(),
                oldAttributes != newAttributes
            )
        } catch (failure: Exception) {
            callback.onLayoutFailed(failure.message)
        }
    }

    // Counts pages by drawing the receipt onto throwaway canvases.
    internal fun layout(newAttributes: PrintAttributes): Int {
        attributes = newAttributes
        // The probe document is opened only to read the content rectangle for these attributes.
        val probe = PrintedPdfDocument(context, attributes)
        try {
            // Reset because the field keeps the previous count; the callback adds one per break,
            // so a receipt that spills over twice ends at 3.
            pageCount = 1
            draw(Canvas(), RectF(probe.pageContentRect)) {
                pageCount++
                Canvas()
            }
        } finally {
            probe.close()
        }
        return pageCount
    }

    override fun onWrite(
        pages: Array<out PageRange>,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal,
        callback: WriteResultCallback
    ) {
        try {
            callback.onWriteFinished(writePdf(pages, destination, cancellationSignal))
        } catch (_: OperationCanceledException) {
            callback.onWriteCancelled()
        } catch (failure: Exception) {
            callback.onWriteFailed(failure.message)
        }
    }

    /**
     * Returns one single-page range for each page actually written; use closes the destination
     * when the block exits.
     */
    internal fun writePdf(
        pages: Array<out PageRange>,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal
    ): Array<PageRange> = destination.use {
        cancellationSignal.throwIfCanceled()
        val document = PrintedPdfDocument(context, attributes)
        var page: PdfDocument.Page? = null
        try {
            // Zero-based, matching the indices in PageRange.
            var pageIndex = 0
            val written = mutableListOf<PageRange>()
            // Pages outside the requested ranges are drawn onto a throwaway canvas.
            fun openPage(): Canvas {
                if (cancellationSignal.isCanceled) throw OperationCanceledException()
                // Ranges are inclusive; with requests 0..0 and 2..3, page 1 goes to a throwaway
                // canvas while pages 0, 2 and 3 are started in the document.
                page = if (pages.any { pageIndex in it.start..it.end }) document.startPage(pageIndex) else null
                return page?.canvas ?: Canvas()
            }
            // Only a started page is finished and recorded, so skipped pages leave no trace.
            fun finishPage() {
                page?.let {
                    document.finishPage(it)
                    written.add(PageRange(pageIndex, pageIndex))
                }
                page = null
            }
            // The callback finishes the current page before advancing the index, so the next page
            // opens under its own number.
            draw(openPage(), RectF(document.pageContentRect)) {
                finishPage()
                pageIndex++
                openPage()
            }
            // The last page gets no break callback, so it is finished here.
            finishPage()
            // When the ranges match no page, this throws IllegalStateException, which onWrite
            // reports as a failure.
            check(written.isNotEmpty()) { "No invoice pages were selected." }
            ParcelFileDescriptor.AutoCloseOutputStream(destination).use { stream ->
                document.writeTo(stream)
                stream.flush()
            }
            written.toTypedArray()
        } finally {
            // A page left open by an exception is finished first; runCatching drops any error from
            // that so close still runs.
            page?.let { runCatching { document.finishPage(it) } }
            document.close()
        }
    }

    /**
     * Draws the whole receipt from top to bottom; nextPage must return the canvas for the
     * following page.
     */
    private fun draw(initialCanvas: Canvas, pageRect: RectF, nextPage: () -> Canvas) {
        var canvas = initialCanvas
        // Inset 4 units on the left and right and 8 on the top and bottom.
        val rect = RectF(pageRect).apply { inset(4f, 8f) }
        val left = rect.left + 1f
        val right = rect.right - 3f
        val width = right - left
        // y is the baseline of the next line of text.
        var y = rect.top + 10f
        // A later page restarts at top plus 18, not 10; a block taller than the page still
        // overflows, since only one new page is requested.
        fun ensureSpace(needed: Float) {
            if (y + needed > rect.bottom) {
                canvas = nextPage()
                y = rect.top + 18f
            }
        }
        fun centered(text: String, paint: Paint) {
            // Reserves the text size plus descent so descenders stay above the bottom edge.
            ensureSpace(paint.textSize + paint.descent() + 3f)
            canvas.drawText(text, left + (width - paint.measureText(text)) / 2f, y, paint)
            y += paint.textSize + 3f
        }
        fun centeredWrapped(text: String, paint: Paint) {
            wrapReceiptText(text, paint, width).forEach { centered(it, paint) }
        }
        // The default space of 6 puts 3 units above the line and needs 33 units free, so at least
        // 30 remain below any rule.
        fun rule(space: Float = 6f) {
            (space / 2f).let {
                ensureSpace(it + 30f)
                y += it
                canvas.drawLine(left, y, right, y, linePaint)
                y += 13f
            }
        }
        // The label is left-aligned and the value ends flush at the right edge.
        fun pair(label: String, value: String, paint: Paint = regular) {
            ensureSpace(paint.textSize + 4f)
            canvas.drawText(label, left, y, paint)
            canvas.drawText(value, right - paint.measureText(value), y, paint)
            y += paint.textSize + 4f
        }
        // Each wrapped line checks space on its own, so long text may split across pages; xOffset
        // indents every line.
        fun wrapped(text: String, paint: Paint, maxWidth: Float, xOffset: Float = 0f) {
            wrapReceiptText(text, paint, maxWidth).forEach {
                ensureSpace(paint.textSize + 3f)
                canvas.drawText(it, left + xOffset, y, paint)
                y += paint.textSize + 3f
            }
        }

        if (receipt.kitchen) {
            centered("=== KITCHEN ORDER ===", Paint(heading).apply { textSize = 14f })
            rule(8f)
            // Only the exact value "Takeaway" switches the title.
            val title = if (receipt.tableNumber == "Takeaway") "TAKEAWAY" else "TABLE ${receipt.tableNumber}"
            centered(title, Paint(heading).apply { textSize = 21f })
        } else {
            // Only a cached file is used; a missing or undecodable image gives null, and no logo
            // is drawn.
            val logo = RestaurantImageCache.cachedFile(context, receipt.logoUrl)?.let {
                BitmapFactory.decodeFile(it.path)
            }
            if (logo != null) {
                // Fits the logo inside 70 by 38 and keeps its aspect ratio: a 200 by 100 image
                // gets min(0.35, 0.38) = 0.35 and is drawn at 70 by 35.
                val scale = min(70f / logo.width, 38f / logo.height)
                val drawWidth = logo.width * scale
                val drawHeight = logo.height * scale
                canvas.drawBitmap(
                    logo,
                    null,
                    RectF(left + (width - drawWidth) / 2f, y, left + (width + drawWidth) / 2f, y + drawHeight),
                    null
                )
                // ascent is negative, so subtracting it lowers the baseline so the heading's
                // tallest glyphs clear the logo.
                y += drawHeight + 8f - heading.ascent()
            }
            centeredWrapped(receipt.shopName.uppercase(), heading)
            if (receipt.shopAddress.isNotBlank()) centeredWrapped(receipt.shopAddress, small)
            if (receipt.shopPhone.isNotBlank()) centered("Tel: ${receipt.shopPhone}", small)
            y += 4f
            centered("INVOICE", Paint(bold).apply { textSize = 11f })
        }
        rule()
        pair("Order", "#${receipt.orderId}", bold)
        pair(if (receipt.tableNumber == "Takeaway") "Service" else "Table", receipt.tableNumber, bold)
        if (receipt.waiterName.isNotBlank()) pair("Waiter", receipt.waiterName)
        pair("Date", receipt.createdAt)
        rule()

        if (receipt.kitchen) {
            ensureSpace(30f)
            canvas.drawText("ITEMS TO PREPARE", left, y, bold)
            y += 13f
            receipt.items.forEach { item ->
                val titlePaint = Paint(bold).apply { textSize = 10f }
                // Names wrap 40 units narrower than the page because the quantity sits in that
                // left column.
                val lines = wrapReceiptText(item.name, titlePaint, width - 40f)
                // Row height is max(22, lines × 13 + 4); a three-line name needs 43.
                ensureSpace(max(22f, lines.size * 13f + 4f))
                canvas.drawText(
                    "${item.quantity} ×",
                    left,
                    y,
                    Paint(bold).apply {
                        textSize = 14f
                        // Shrinks the quantity to fit 36 units: text measuring 48 at size 14 drops
                        // to 14 × 0.75 = 10.5.
                        if (measureText("${item.quantity} ×") > 36f) textSize *= 36f / measureText("${item.quantity} ×")
                    }
                )
                lines.forEachIndexed { index, line ->
                    canvas.drawText(line, left + 40f, y + index * 13f, Paint(bold).apply { textSize = 10f })
                }
                y += max(22f, lines.size * 13f + 4f)
                if (item.instructions.isNotBlank()) {
                    wrapped("*** ${item.instructions} ***", Paint(bold).apply { textSize = 8.5f }, width - 10f, 10f)
                }
            }
        } else {
            val qtyWidth = 34f
            // The total column takes at most 86 units or 36% of the width, whichever is smaller.
            val totalWidth = min(86f, width * 0.36f)
            val qtyStart = right - totalWidth - qtyWidth
            val headerPaint = Paint(bold).apply { textSize = 8.5f }
            ensureSpace(32f)
            canvas.drawText("ITEM", left, y, headerPaint)
            canvas.drawText("QTY", qtyStart + (qtyWidth - headerPaint.measureText("QTY")) / 2f, y, headerPaint)
            canvas.drawText("TOTAL", right - headerPaint.measureText("TOTAL"), y, headerPaint)
            y += 5f
            canvas.drawLine(left, y, right, y, linePaint)
            y += 13f
            receipt.items.forEach { item ->
                val itemPaint = Paint(regular).apply { textSize = 9f }
                // The name column ends 6 units before the quantity column.
                val lines = wrapReceiptText(item.name, itemPaint, qtyStart - left - 6f)
                ensureSpace(max(20f, lines.size * 12f + 3f))
                lines.forEachIndexed { index, line -> canvas.drawText(line, left, y + index * 12f, itemPaint) }
                val qtyPaint = Paint(bold).apply {
                    textSize = 13f
                    // Same shrink rule as the kitchen ticket, with a limit of qtyWidth − 4 = 30
                    // units.
                    if (measureText(item.quantity) > qtyWidth - 4f) textSize *= (qtyWidth - 4f) / measureText(item.quantity)
                }
                canvas.drawText(
                    item.quantity,
                    qtyStart + (qtyWidth - qtyPaint.measureText(item.quantity)) / 2f,
                    y,
                    qtyPaint
                )
                val total = receipt.money(item.subtotal)
                // The line total sits on the baseline of the first name line.
                canvas.drawText(total, right - regular.measureText(total), y, regular)
                y += max(20f, lines.size * 12f + 3f)
                if (item.instructions.isNotBlank()) wrapped("* ${item.instructions}", small, width - 8f, 8f)
            }
        }

        if (receipt.notes.isNotBlank()) {
            rule()
            // No space check here; the rule above has already made sure 30 units are free.
            canvas.drawText(if (receipt.kitchen) "ORDER NOTES" else "NOTES", left, y, bold)
            y += 12f
            wrapped(receipt.notes.trim(), if (receipt.kitchen) bold else regular, width)
        }

        // Kitchen tickets end here, with no charges or totals.
        if (receipt.kitchen) {
            rule()
            centered("END OF KITCHEN ORDER", bold)
            return
        }

        if (receipt.charges.isNotEmpty()) {
            rule()
            canvas.drawText("ADDITIONAL CHARGES", left, y, bold)
            y += 12f
            receipt.charges.forEach { charge -> pair(charge.name, receipt.money(charge.amount)) }
        }
        // Moves the totals block to a new page when fewer than 115 units remain.
        ensureSpace(115f)
        rule()
        pair("Subtotal", receipt.money(receipt.subtotal))
        // stripTrailingZeros with toPlainString prints 8.50 as "8.5" and 10.00 as "10".
        pair("Tax (${receipt.taxRate.stripTrailingZeros().toPlainString()}%)", receipt.money(receipt.tax))
        y += 3f
        canvas.drawLine(left, y, right, y, linePaint)
        y += 17f
        val totalText = receipt.money(receipt.total)
        val grandTotalPaint = Paint(totalPaint)
        // When the label, amount and a 12-unit gap exceed the width, the size scales down; a row
        // of 200 in a width of 160 shrinks to 0.8 of its size.
        val totalRowWidth = grandTotalPaint.measureText("GRAND TOTAL") + grandTotalPaint.measureText(totalText) + 12f
        if (totalRowWidth > width) grandTotalPaint.textSize *= width / totalRowWidth
        canvas.drawText("GRAND TOTAL", left, y, grandTotalPaint)
        canvas.drawText(totalText, right - grandTotalPaint.measureText(totalText), y, grandTotalPaint)
        y += 8f
        canvas.drawLine(left, y, right, y, linePaint)
        y += 18f
        centeredWrapped("THANK YOU! PLEASE COME AGAIN.", bold)
        y += 5f
        // The closing line spans only the middle 40% of the width.
        canvas.drawLine(left + width * 0.3f, y, right - width * 0.3f, y, linePaint)
    }
}
