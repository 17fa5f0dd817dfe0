/*
 * STAND-IN for Android's PDF renderer (android.graphics.pdf.PdfDocument), which Robolectric does
 * not run: a Robolectric shadow that records what is drawn on each page (text and lines) and
 * writes it as a plain PDF (Helvetica text, stroked lines). Tests that build reports install it
 * with @Config(shadows = [StandInPdfDocument::class]).
 */
package stubs.pdf

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.Locale

@Implements(PdfDocument::class)
class StandInPdfDocument {
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, RecordingCanvas>>()

    @Implementation
    protected fun __constructor__() {}

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val canvas = RecordingCanvas(info.pageWidth, info.pageHeight)
        pages += info to canvas
        val constructor = PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
        constructor.isAccessible = true
        return constructor.newInstance(canvas, info)
    }

    /**
     * This stub does nothing here, whereas PdfDocument ends the current page, throws when that
     * page is not current, and adds the page to getPages only at this point; here getPages lists
     * every started page.
     */
    @Implementation
    protected fun finishPage(page: PdfDocument.Page) {}

    @Implementation
    protected fun getPages(): List<PdfDocument.PageInfo> = pages.map { it.first }

    /**
     * This stub does nothing here, whereas PdfDocument frees the document so that later calls
     * throw IllegalStateException.
     */
    @Implementation
    protected fun close() {}

    /**
     * Only text and lines reach the file, and characters outside Latin-1 print as "?", whereas
     * PdfDocument keeps all that was drawn.
     */
    @Implementation
    protected fun writeTo(out: OutputStream) {
        val objects = mutableListOf<ByteArray>()
        val pageIds = pages.indices.map { 4 + it * 2 }
        objects += "<< /Type /Catalog /Pages 2 0 R >>".toByteArray()
        objects += "<< /Type /Pages /Kids [${pageIds.joinToString(" ") { "$it 0 R" }}] /Count ${pages.size} >>".toByteArray()
        objects += "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>".toByteArray()
        for ((i, page) in pages.withIndex()) {
            val (info, canvas) = page
            val content = canvas.content()
            objects += ("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${info.pageWidth} ${info.pageHeight}] " +
                "/Resources << /Font << /F1 3 0 R >> >> /Contents ${pageIds[i] + 1} 0 R >>").toByteArray()
            objects += "<< /Length ${content.size} >>\nstream\n".toByteArray() + content + "\nendstream".toByteArray()
        }
        val pdf = ByteArrayOutputStream()
        pdf.write("%PDF-1.4\n".toByteArray())
        val offsets = objects.mapIndexed { i, body ->
            val offset = pdf.size()
            pdf.write("${i + 1} 0 obj\n".toByteArray() + body + "\nendobj\n".toByteArray())
            offset
        }
        val xref = pdf.size()
        pdf.write("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n".toByteArray())
        offsets.forEach { pdf.write(String.format(Locale.US, "%010d 00000 n \n", it).toByteArray()) }
        pdf.write("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        out.write(pdf.toByteArray())
    }

    /** Records text and lines at their page position, following translate/scale/save/restore. */
    class RecordingCanvas(private val pageWidth: Int, private val pageHeight: Int) : Canvas() {
        private val ops = StringBuilder()
        private var dx = 0f
        private var dy = 0f
        private var scale = 1f
        private val saved = ArrayList<FloatArray>()

        override fun getWidth() = pageWidth
        override fun getHeight() = pageHeight

        override fun getClipBounds(bounds: Rect): Boolean {
            bounds.set(0, 0, (pageWidth / scale).toInt() + 1, (pageHeight / scale).toInt() + 1)
            return true
        }

        override fun save(): Int {
            saved += floatArrayOf(dx, dy, scale)
            return saved.size
        }

        override fun restore() {
            val state = saved.removeAt(saved.size - 1)
            dx = state[0]; dy = state[1]; scale = state[2]
        }

        override fun restoreToCount(saveCount: Int) {
            while (saved.size >= saveCount) restore()
        }

        override fun translate(x: Float, y: Float) {
            dx += x * scale
            dy += y * scale
        }

        /**
         * sy is ignored and sx scales both axes, whereas Canvas scales y by sy.
         */
        override fun scale(sx: Float, sy: Float) {
            scale *= sx
        }

        override fun drawText(text: String, x: Float, y: Float, paint: Paint) = text(text, x, y, paint)
        override fun drawText(text: String, start: Int, end: Int, x: Float, y: Float, paint: Paint) = text(text.substring(start, end), x, y, paint)
        override fun drawText(text: CharSequence, start: Int, end: Int, x: Float, y: Float, paint: Paint) = text(text.subSequence(start, end).toString(), x, y, paint)
        override fun drawText(text: CharArray, index: Int, count: Int, x: Float, y: Float, paint: Paint) = text(String(text, index, count), x, y, paint)
        override fun drawTextRun(text: CharSequence, start: Int, end: Int, contextStart: Int, contextEnd: Int, x: Float, y: Float, isRtl: Boolean, paint: Paint) =
            text(text.subSequence(start, end).toString(), x, y, paint)
        override fun drawTextRun(text: CharArray, index: Int, count: Int, contextIndex: Int, contextCount: Int, x: Float, y: Float, isRtl: Boolean, paint: Paint) =
            text(String(text, index, count), x, y, paint)

        override fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float, paint: Paint) {
            ops.append(String.format(Locale.US, "%.2f w %.2f %.2f m %.2f %.2f l S\n", paint.strokeWidth,
                dx + startX * scale, pageHeight - (dy + startY * scale), dx + stopX * scale, pageHeight - (dy + stopY * scale)))
        }

        private fun text(text: String, x: Float, y: Float, paint: Paint) {
            if (text.isBlank()) return
            val escaped = text.map { c ->
                when {
                    c == '(' || c == ')' || c == '\\' -> "\\$c"
                    c.code in 32..126 -> c.toString()
                    c.code in 160..255 -> String.format(Locale.US, "\\%03o", c.code)
                    else -> "?"
                }
            }.joinToString("")
            val size = paint.textSize.takeIf { it > 0 } ?: DEFAULT_TEXT_SIZE
            ops.append(String.format(Locale.US, "BT /F1 %.2f Tf %.2f %.2f Td (%s) Tj ET\n", size * scale,
                dx + x * scale, pageHeight - (dy + y * scale), escaped))
        }

        fun content(): ByteArray = ops.toString().toByteArray(Charsets.ISO_8859_1)

        private companion object {
            const val DEFAULT_TEXT_SIZE = 10f
        }
    }
}
