/*
 * Stand-in for the system print spooler, which Robolectric does not have (a test installs it
 * with @Config(shadows = [PrintSpooler::class])). PrintManager.print runs the adapter as the
 * spooler would: start, layout with the given attributes, write all pages into a file
 * (cache/print-spooler/<job name>.pdf), finish. Each job's outcome is kept in [jobs].
 */
package stubs

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PrintManager::class)
class PrintSpooler {
    /** A print job: its name, the layout's document info, the pages written and the file, or the failure. */
    data class Job(val name: String, val info: PrintDocumentInfo?, val pages: List<PageRange>, val file: File, val error: String?)

    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "print-spooler/$printJobName.pdf").apply { parentFile!!.mkdirs() }
        var info: PrintDocumentInfo? = null
        var pages = emptyList<PageRange>()
        var error: String? = null
        documentAdapter.onStart()
        documentAdapter.onLayout(null, attributes ?: PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build(), CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(result: PrintDocumentInfo, changed: Boolean) { info = result }
            override fun onLayoutFailed(message: CharSequence?) { error = "layout failed: $message" }
        }, Bundle())
        if (error == null) {
            val destination = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE)
            documentAdapter.onWrite(arrayOf(PageRange.ALL_PAGES), destination, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                override fun onWriteFinished(written: Array<out PageRange>) { pages = written.toList() }
                override fun onWriteFailed(message: CharSequence?) { error = "write failed: $message" }
            })
            runCatching { destination.close() }
        }
        documentAdapter.onFinish()
        jobs += Job(printJobName, info, pages, file, error)
        return null
    }

    companion object {
        val jobs = mutableListOf<Job>()
    }
}
