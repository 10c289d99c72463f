/*
 * Writes a receipt PDF into a pending AtomicFile, then copies it to a chosen Uri. Call prepare
 * first: it writes and checks the file and returns a file name. save checks the file again and
 * copies it. On success it deletes the pending file, and on failure it deletes the destination.
 * The page size comes from receiptPrintAttributes.
 */
package com.eltator.waiter

import android.content.Context
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.provider.DocumentsContract
import android.util.AtomicFile
import java.io.DataInputStream
import java.io.File
import kotlin.io.copyTo
import kotlin.io.use
import kotlin.text.Charsets
import kotlin.text.Regex

class ReceiptPdfExport(
    private val context: Context,
    file: File = File(context.noBackupFilesDir, "pending-receipt.pdf")
) {
    /**
     * Shared by prepare, save and discard; AtomicFile commits contents only on finishWrite.
     */
    private val pending = AtomicFile(file)

    fun prepare(receipt: RestaurantPrintDocument, paperMm: Int): String {
        val adapter = RestaurantReceiptPrintAdapter(context, receipt)
        adapter.layout(receiptPrintAttributes(receipt, paperMm))
        val output = pending.startWrite()
        try {
            adapter.writePdf(
                arrayOf(PageRange.ALL_PAGES),
                ParcelFileDescriptor.dup(output.fd),
                CancellationSignal()
            )
            pending.finishWrite(output)
        } catch (error: Exception) {
            // Drops the partial output and rethrows the original error.
            pending.failWrite(output)
            throw error
        }
        validate()
        // Characters other than ASCII letters, digits, "_" and "-" become "_", e.g. "T12/#5" gives
        // "Invoice-T12__5.pdf".
        val safeOrder = receipt.orderId
            .replace(Regex("[^A-Za-z0-9_-]"), "_")
            .take(60)
            .ifBlank { "receipt" }
        return "${if (receipt.kitchen) "Kitchen" else "Invoice"}-$safeOrder.pdf"
    }

    /**
     * Throws IllegalStateException unless the file is over 100 bytes, starts with "%PDF-" and
     * opens with at least one page.
     */
    private fun validate() {
        if (pending.baseFile.length() <= 100L) {
            throw IllegalStateException("The invoice PDF could not be generated.")
        }
        pending.openRead().use { input ->
            val header = ByteArray(5)
            DataInputStream(input).readFully(header)
            if (String(header, Charsets.US_ASCII) != "%PDF-") {
                throw IllegalStateException("Invalid invoice PDF.")
            }
        }
        val descriptor = ParcelFileDescriptor.open(
            pending.baseFile,
            ParcelFileDescriptor.MODE_READ_ONLY
        )
        // PdfRenderer owns the descriptor and closes it on close.
        PdfRenderer(descriptor).use { renderer ->
            if (renderer.pageCount <= 0) {
                throw IllegalStateException("The invoice PDF contains no pages.")
            }
        }
    }

    fun save(uri: Uri) {
        try {
            // A missing pending file has length 0, so save without a successful prepare fails
            // here.
            validate()
            val expected = pending.baseFile.length()
            // Mode "wt" truncates existing content, so no old bytes remain past the copy.
            val output = context.contentResolver.openOutputStream(uri, "wt")
                ?: throw IllegalStateException("Cannot open the selected PDF location.")
            output.use { stream ->
                val copied = pending.openRead().use { input ->
                    input.copyTo(stream)
                }
                stream.flush()
                if (copied != expected || copied <= 100L) {
                    throw IllegalStateException("The invoice PDF was not completely saved.")
                }
            }
            // On failure the pending file is kept.
            discard()
        } catch (error: Exception) {
            try {
                // Cleanup errors are swallowed, so the caller sees the original failure.
                if (DocumentsContract.isDocumentUri(context, uri)) {
                    DocumentsContract.deleteDocument(context.contentResolver, uri)
                } else {
                    context.contentResolver.delete(uri, null, null)
                }
            } catch (_: Throwable) {
            }
            throw error
        }
    }

    fun discard() {
        pending.delete()
    }
}

fun receiptPrintAttributes(
    receipt: RestaurantPrintDocument,
    paperMm: Int
): PrintAttributes = PrintAttributes.Builder()
    .setMediaSize(
        PrintAttributes.MediaSize(
            "receipt_$paperMm",
            "$paperMm mm receipt",
            if (paperMm == 58) 2283 else 3150,
            receiptPaperHeightMils(receipt)
        )
    )
    .setResolution(PrintAttributes.Resolution("receipt_pdf", "Receipt PDF", 300, 300))
    .setMinMargins(PrintAttributes.Margins(80, 80, 80, 80))
    .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
    .build()
