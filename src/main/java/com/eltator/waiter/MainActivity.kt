/*
 * Exports a receipt as a PDF through the system save dialog, and applies a saved app language at
 * startup. exportReceiptPdf prepares the PDF off the main thread, then opens a create-document
 * picker with the returned name. The picker result saves to the chosen Uri, or discards when
 * cancelled. The preparingPdf flag spans both steps, so further exports are ignored until saving
 * ends or preparation fails.
 */
package com.eltator.waiter

import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    /**
     * Set at the start of an export and cleared by the picker callback's finally or a preparation
     * failure; lifecycleScope code outside withContext runs on the main thread.
     */
    private var preparingPdf = false

    private val saveReceiptPdf: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf"),
    ) { destination: Uri? ->
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val pdf = ReceiptPdfExport(this@MainActivity)
                    // A null destination means the user cancelled the save dialog.
                    if (destination == null) {
                        pdf.discard()
                    } else {
                        pdf.save(destination)
                    }
                }
                if (destination != null) {
                    Toast.makeText(this@MainActivity, "Invoice PDF saved.", Toast.LENGTH_LONG).show()
                }
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so it ends the coroutine instead of showing a save
                // error.
                throw cancelled
            } catch (error: Exception) {
                Toast.makeText(this@MainActivity, "Could not save PDF: ${error.message}", Toast.LENGTH_LONG).show()
            } finally {
                // Runs after saving, discarding or a failure, ending the guard set in
                // exportReceiptPdf.
                preparingPdf = false
            }
        }
    }

    internal fun exportReceiptPdf(receipt: RestaurantPrintDocument, paperMm: Int) {
        if (preparingPdf) return
        preparingPdf = true
        lifecycleScope.launch {
            try {
                val name = withContext(Dispatchers.IO) {
                    ReceiptPdfExport(this@MainActivity).prepare(receipt, paperMm)
                }
                // launch returns at once, so the flag stays set until the result callback
                // finishes.
                saveReceiptPdf.launch(name)
            } catch (cancelled: CancellationException) {
                preparingPdf = false
                throw cancelled
            } catch (error: Exception) {
                preparingPdf = false
                Toast.makeText(this@MainActivity, "Could not create PDF: ${error.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val preferences = getSharedPreferences("versa_waiter", MODE_PRIVATE)
        val savedLanguageTag = preferences.getString("language", "").orEmpty()
        // Applied only when the saved tag differs from the current one, e.g. saved "fr" while none
        // is set; a blank tag keeps the default.
        if (savedLanguageTag.isNotBlank() && AppCompatDelegate.getApplicationLocales().toLanguageTags() != savedLanguageTag) {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(savedLanguageTag))
        }
        super.onCreate(savedInstanceState)
        setContent { WaiterApp() }
    }
}
