/*
 * Stand-ins for the parts of Android's PDF files that Robolectric lacks (a test installs them with
 * @Config(shadows = [PdfFiles.Document::class, PdfFiles.Renderer::class, PdfFiles.Descriptor::class])):
 * - [Document], for PdfDocument, whose native writer is missing: it keeps the text and lines drawn
 *   on each page's canvas and writes them as a real PDF (Helvetica text, stroked lines).
 * - [Renderer], for PdfRenderer, whose native reader is missing: it opens a PDF and counts its pages.
 * - [Descriptor], for ParcelFileDescriptor: Robolectric's dup(FileDescriptor) copies the file by
 *   reading the descriptor, which fails on a write-only one ("Bad file descriptor"); this dup opens
 *   the same file again through /proc/self/fd (Linux), as a real dup shares it. And the framework's
 *   close cannot release a FileDescriptor on a JVM that does not open java.io to Robolectric; that
 *   last step is dropped once the file itself is closed.
 */
package stubs

import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStream
import java.lang.reflect.InaccessibleObjectException
import java.util.Locale
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowParcelFileDescriptor
import sun.misc.Unsafe

class PdfFiles {
    @Implements(PdfDocument::class)
    class Document {
        private val pages = mutableListOf<Pair<PdfDocument.PageInfo, Canvas>>()

        @Implementation
        fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
            val canvas = Canvas()
            pages += info to canvas
            return PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
                .apply { isAccessible = true }.newInstance(canvas, info)
        }

        @Implementation
        fun finishPage(page: PdfDocument.Page) = Unit

        @Implementation
        fun writeTo(out: OutputStream) {
            val pdf = ByteArrayOutputStream()
            val offsets = mutableListOf<Int>()
            fun write(text: String) = pdf.write(text.toByteArray(Charsets.ISO_8859_1))
            fun obj(body: String) { offsets += pdf.size(); write("${offsets.size} 0 obj\n$body\nendobj\n") }
            write("%PDF-1.4\n")
            obj("<< /Type /Catalog /Pages 2 0 R >>")
            obj("<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${4 + 2 * it} 0 R" }}] /Count ${pages.size} >>")
            obj("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
            pages.forEachIndexed { index, (info, canvas) ->
                val drawn = shadowOf(canvas)
                val height = info.pageHeight
                val text = (0 until drawn.textHistoryCount).map { drawn.getDrawnTextEvent(it) }.map {
                    val escaped = it.text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
                    "BT /F1 ${n(it.paint.textSize)} Tf ${n(it.x)} ${n(height - it.y)} Td ($escaped) Tj ET"
                }
                val lines = (0 until drawn.linePaintHistoryCount).map { drawn.getDrawnLine(it) }.map {
                    "${n(it.paint.strokeWidth)} w ${n(it.startX)} ${n(height - it.startY)} m ${n(it.stopX)} ${n(height - it.stopY)} l S"
                }
                // WinAnsi bytes, kept one char per byte in the ISO-8859-1 text written.
                val content = String((text + lines).joinToString("\n").toByteArray(charset("windows-1252")), Charsets.ISO_8859_1)
                obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${info.pageWidth} $height] /Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + 2 * index} 0 R >>")
                obj("<< /Length ${content.length} >>\nstream\n$content\nendstream")
            }
            val xref = pdf.size()
            write("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n" + offsets.joinToString("") { String.format(Locale.ROOT, "%010d 00000 n \n", it) })
            write("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
            pdf.writeTo(out)
        }

        private fun n(value: Float) = String.format(Locale.ROOT, "%.2f", value)
    }

    @Implements(PdfRenderer::class)
    class Renderer {
        private lateinit var input: ParcelFileDescriptor
        private var pageCount = 0

        @Implementation
        fun __constructor__(input: ParcelFileDescriptor) {
            this.input = input
            val text = FileInputStream(input.fileDescriptor).readBytes().toString(Charsets.ISO_8859_1)
            if (!text.startsWith("%PDF-")) throw IOException("file not in PDF format or corrupted")
            pageCount = Regex("/Type\\s*/Page\\b").findAll(text).count()
        }

        @Implementation
        fun getPageCount() = pageCount

        @Implementation
        fun close() = input.close()
    }

    @Implements(ParcelFileDescriptor::class)
    class Descriptor : ShadowParcelFileDescriptor() {
        @Implementation
        public override fun close() {
            try {
                super.close()
            } catch (_: InaccessibleObjectException) {
            }
        }

        companion object {
            @JvmStatic
            @Implementation(methodName = "dup")
            fun dupFile(original: FileDescriptor): ParcelFileDescriptor {
                val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
                val number = unsafe.getInt(original, unsafe.objectFieldOffset(FileDescriptor::class.java.getDeclaredField("fd")))
                return ParcelFileDescriptor.open(File("/proc/self/fd/$number"), ParcelFileDescriptor.MODE_READ_WRITE)
            }
        }
    }
}
