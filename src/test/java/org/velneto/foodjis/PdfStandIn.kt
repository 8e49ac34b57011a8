/*
 * Under Robolectric, replaces PdfDocument's startPage, finishPage and writeTo through @Implements.
 * startPage gives each page its own Ink canvas, wrapped in a Page built through reflection. The
 * app's drawing calls on that canvas add PDF content operators to the canvas's ops buffer. writeTo
 * numbers the objects as catalog 1, page tree 2, fonts 3 and 4, then a page object and a content
 * stream for each page. It ends with a cross-reference table of byte offsets and the trailer.
 */
package org.velneto.foodjis

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import java.util.Locale
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stands in for the platform's PDF writer, android.graphics.pdf.PdfDocument, whose native part
 * Robolectric lacks: each page's canvas turns the rectangles, lines and text drawn on it into PDF
 * operators, and writeTo writes the pages out as a PDF file (Times and Courier, no dashes).
 */
@Implements(PdfDocument::class)
class PdfStandIn {

    /**
     * Pages are kept in startPage order, and a page's index fixes its object numbers in writeTo.
     */
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, Ink>>()

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val ink = Ink(info.pageHeight.toFloat())
        pages += info to ink
        // Page has no public constructor taking a canvas, so the declared one is opened with
        // reflection.
        return PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }.newInstance(ink, info)
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) = Unit

    @Implementation
    fun writeTo(out: OutputStream) {
        val pdf = StringBuilder("%PDF-1.4\n")
        val offsets = mutableListOf<Int>()
        fun obj(body: String) {
            // The offset is taken before appending, so it points at "n 0 obj". After the add,
            // offsets.size is this object's number, so the first object is 1.
            offsets += pdf.length
            pdf.append("${offsets.size} 0 obj\n$body\nendobj\n")
        }
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        // Page i is object 5 + 2i and its contents are 6 + 2i. For two pages, Kids is [5 0 R 7 0
        // R], with contents 6 and 8.
        obj("<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${5 + 2 * it} 0 R" }}] /Count ${pages.size} >>")
        obj("<< /Type /Font /Subtype /Type1 /BaseFont /Times-Roman >>")
        obj("<< /Type /Font /Subtype /Type1 /BaseFont /Courier >>")
        pages.forEachIndexed { i, (info, ink) ->
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${info.pageWidth} ${info.pageHeight}] " +
                "/Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents ${6 + 2 * i} 0 R >>")
            // Length counts characters, which equals bytes because the text is written as
            // ISO-8859-1 and Ink keeps every character within Latin-1.
            obj("<< /Length ${ink.ops.length} >>\nstream\n${ink.ops}endstream")
        }
        val xref = pdf.length
        // Entry 0 is the free-list head, so Size is one more than the object count.
        pdf.append("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        // Each offset is padded to ten digits, making every entry twenty bytes with its " \n"
        // ending.
        offsets.forEach { pdf.append("%010d 00000 n \n".format(Locale.ROOT, it)) }
        pdf.append("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        out.write(pdf.toString().toByteArray(Charsets.ISO_8859_1))
    }

    /** A page's canvas, writing PDF operators; the PDF's y runs up from the bottom of the page. */
    class Ink(private val height: Float) : Canvas() {
        val ops = StringBuilder()

        /**
         * Locale.ROOT keeps '.' as the decimal separator that PDF numbers need.
         */
        private fun put(format: String, vararg values: Float) = ops.append(format.format(Locale.ROOT, *values.toTypedArray()))

        private fun colour(paint: Paint, op: String) =
            put("%.3f %.3f %.3f $op\n", Color.red(paint.color) / 255f, Color.green(paint.color) / 255f, Color.blue(paint.color) / 255f)

        override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
            colour(paint, "rg")
            // re takes the lower-left corner and a size. With top 100, bottom 150 and a height of
            // 842, y is 692 and the height is 50.
            put("%.2f %.2f %.2f %.2f re f\n", left, height - bottom, right - left, bottom - top)
        }

        override fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float, paint: Paint) {
            colour(paint, "RG")
            put("%.2f w %.2f %.2f m %.2f %.2f l S\n", paint.strokeWidth, startX, height - startY, stopX, height - stopY)
        }

        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            // For centred text, x is moved left by half the measured width.
            val shift = if (paint.textAlign == Paint.Align.CENTER) paint.measureText(text) / 2 else 0f
            colour(paint, "rg")
            // A monospace typeface picks F2 (Courier), and anything else picks F1 (Times-Roman).
            put("BT /${if (paint.typeface == Typeface.MONOSPACE) "F2" else "F1"} %.2f Tf %.2f %.2f Td ", paint.textSize, x - shift, height - y)
            // Latin-1 only; a character beyond it is written as '?'.
            ops.append("(").append(text.map { if (it.code > 255) '?' else it }.joinToString("") { if (it in "\\()") "\\$it" else "$it" })
                .append(") Tj ET\n")
        }
    }
}
