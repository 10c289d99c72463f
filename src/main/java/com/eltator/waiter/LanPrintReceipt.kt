/*
 * Exports a restaurant receipt to a PDF in the app cache and hands it to the external LAN Print
 * app. File work runs on the IO dispatcher and yields a fully built intent; the activity launch
 * then happens back on the caller's dispatcher. A failure during export discards the partial
 * export, and a missing LAN Print app deletes the shared file before reporting an IOException.
 */
package com.eltator.waiter

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openReceiptInLanPrint(
    context: Context,
    receipt: RestaurantPrintDocument,
    paperMm: Int,
) {
    val intent = withContext(Dispatchers.IO) {
        val directory = File(context.cacheDir, "lan-print-receipts")
        // The second isDirectory check covers mkdirs returning false because the directory
        // appeared meanwhile.
        if (!directory.isDirectory && !directory.mkdirs() && !directory.isDirectory) {
            throw IOException("Could not prepare the receipt for LAN Print.")
        }
        val receiptFile = File.createTempFile("receipt-", ".pdf", directory)
        val receiptExport = ReceiptPdfExport(context, receiptFile)
        try {
            val displayName = receiptExport.prepare(receipt, paperMm)
            // This four-argument form makes the content URI report displayName rather than the
            // random temp file name.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.lanprint.receipts",
                receiptFile,
                displayName,
            )
            Intent(LAN_PRINT_QUEUE_ACTION).apply {
                setClassName(LAN_PRINT_PACKAGE, LAN_PRINT_MAIN_ACTIVITY)
                setDataAndType(uri, "application/pdf")
                // Putting the URI in ClipData as well lets the read grant below reach the
                // receiving activity.
                clipData = ClipData.newRawUri(displayName, uri)
                // An already running LAN Print activity is reused and brought to the front instead
                // of stacking a new one.
                addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            }
        } catch (error: Exception) {
            // The export gets a chance to clean up before the original exception reaches the
            // caller.
            receiptExport.discard()
            throw error
        }
    }
    try {
        context.startActivity(intent)
    } catch (error: ActivityNotFoundException) {
        // The exported receipt goes unused, so its file is deleted through the provider.
        context.contentResolver.delete(intent.data!!, null, null)
        throw IOException("Install LAN Print on this device, then try again.", error)
    }
}

/**
 * Because the intent names this component explicitly, only that activity of LAN Print can receive
 * it.
 */
private const val LAN_PRINT_PACKAGE = "com.multiprint.client"
private const val LAN_PRINT_MAIN_ACTIVITY = "com.multiprint.client.MainActivity"
private const val LAN_PRINT_QUEUE_ACTION = "com.multiprint.client.QUEUE_PDF"
