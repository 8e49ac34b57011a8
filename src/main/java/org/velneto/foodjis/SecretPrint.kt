/*
 * Renders secret fragments into a PDF through Android's print framework, pairing the sheets into
 * pages when the adapter is built. onLayout must run before onWrite: it stores the chosen page
 * attributes and reports the page count, and onWrite reads those attributes. For each requested
 * page, onWrite draws each sheet of the pair in its own half with drawHalf, and adds a dashed cut
 * line only when both halves are filled. All positions are given in millimetres and scaled by a
 * per-page factor. The companion holds the layout constants and the text helpers for wrapping,
 * shortening and choosing uids.
 */
package org.velneto.foodjis

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.pdf.PrintedPdfDocument

import java.io.FileOutputStream
import java.util.Locale
import kotlin.math.min

import org.velneto.foodjis.pgpid.SecretSheets

/** Prints secret sheets on A4, two per page, one on each half. */
class SecretPrint(
    private val context: Context,
    sheets: List<Sheet>,
    private val onDone: () -> Unit
) : PrintDocumentAdapter() {

    /**
     * One fragment's printed content; code must have at least two characters, since drawHalf reads
     * code[1].
     */
    class Sheet(
        val number: Int,
        val splits: Int,
        /** How many fragments are needed to recover the secret. */
        val threshold: Int,
        val tool: String,
        val version: String,
        val host: String?,
        val date: String,
        val uids: List<String>,
        val fingerprint: String,
        val code: String,
        val correction: Char
    )

    /**
     * chunked(2) leaves an odd last sheet alone, e.g. 5 sheets give 3 pages, the last with only a
     * top half and no cut line.
     */
    private val pages: List<List<Sheet>> = sheets.chunked(2)
    /**
     * Null until onLayout has run; onWrite fails without it.
     */
    private var attributes: PrintAttributes? = null

    override fun onLayout(
        oldAttributes: PrintAttributes?, newAttributes: PrintAttributes,
        cancel: CancellationSignal?, callback: LayoutResultCallback, extras: Bundle?
    ) {
        // Checked before storing, so a cancelled layout keeps the previous attributes.
        if (cancel?.isCanceled == true) { callback.onLayoutCancelled(); return }
        attributes = newAttributes
        val info = PrintDocumentInfo.Builder("pgpid-secret.pdf")
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
            .setPageCount(pages.size)
            .build()
        // The page count never changes, so only a change of attributes marks the layout as
        // changed.
        callback.onLayoutFinished(info, newAttributes != oldAttributes)
    }

    override fun onWrite(
        pageRanges: Array<out PageRange>, destination: ParcelFileDescriptor,
        cancel: CancellationSignal?, callback: WriteResultCallback
    ) {
        val attributes = attributes ?: run { callback.onWriteFailed(null); return }
        val document = PrintedPdfDocument(context, attributes)
        try {
            // A cancel returns from onWrite itself, not just from the lambda, and the finally
            // block still closes the document.
            pages.forEachIndexed { index, pair ->
                if (cancel?.isCanceled == true) { callback.onWriteCancelled(); return }
                // Indexes are zero-based and ranges are inclusive, e.g. a single range 1..1 draws
                // only the second page, which is still started with index 1.
                if (pageRanges.none { it == PageRange.ALL_PAGES || index in it.start..it.end })
                    return@forEachIndexed
                val page = document.startPage(index)
                // Converts millimetres to page units using A4's 210 mm width; with a 595-point
                // width this is about 2.83.
                val mm = page.info.pageWidth / 210f
                pair.forEachIndexed { half, sheet -> drawHalf(page.canvas, mm, half * HALF, sheet) }
                if (pair.size == 2) drawCutLine(page.canvas, mm)
                document.finishPage(page)
            }
            // The file is written only after every page is drawn; a failure here or while drawing
            // is reported through onWriteFailed.
            FileOutputStream(destination.fileDescriptor).use { document.writeTo(it) }
            callback.onWriteFinished(pageRanges)
        } catch (e: Exception) {
            callback.onWriteFailed(e.message)
        } finally {
            document.close()
        }
    }

    override fun onFinish() = onDone()

    private fun drawHalf(canvas: Canvas, mm: Float, y0: Float, sheet: Sheet) {
        val mono: Typeface = Typeface.MONOSPACE
        val italic = Typeface.create(Typeface.SERIF, Typeface.ITALIC)
        val bold = Typeface.create(Typeface.SERIF, Typeface.BOLD)

        // y is a baseline in mm from the top of the page, and y0 is 0 or HALF.
        var y = y0 + TOP

        for (uid in sheet.uids) for (line in wrap(uid, 104)) type(canvas, mm, y, 2.8f, mono, line).also { y += 3.8f }

        // QR code in the lower right corner, as large as fits below the uids.
        val bottom = y0 + CODE_BOTTOM
        // The top limit is 1.4 mm below the last uid baseline. With one uid line, y is 12.8, so
        // the limit is 10.4 and 138 - 10.4 = 127.6, which caps side at 120.
        val side = min(CODE_SIDE, bottom - (y - 3.8f + 1.4f))
        // The right edge sits at 200 mm, so the code spans 80 to 200 mm when full size.
        drawCode(canvas, sheet, (200f - side) * mm, (bottom - side) * mm, side * mm)
        y += 11.2f
        type(canvas, mm, y, 5f, bold, "PGPID SECRET (/${sheet.threshold})")
        type(canvas, mm, y + 6f, 5f, bold, "FRAGMENT ${sheet.number}/${sheet.splits}")

        y += 17f
        // listOfNotNull drops a missing host; the tool line is already cut to COLUMN, so only the
        // host and date can wrap onto several lines.
        val meta = listOfNotNull(
            cut((sheet.tool + " " + sheet.version).trim(), COLUMN),
            "QR version: ${sheet.code[1]}", sheet.host, sheet.date
        )
        for (line in meta.flatMap { wrap(it, COLUMN) }) type(canvas, mm, y, 3f, italic, line).also { y += 4.6f }
        y += 5.8f
        // A 40-character fingerprint gives 10 groups, five per line; the three spaces align the
        // second line under the groups after "0x " in the monospace face.
        val groups = sheet.fingerprint.chunked(4)
        type(canvas, mm, y, 3.4f, mono, "0x " + groups.take(5).joinToString(" "))
        type(canvas, mm, y + 4.6f, 3.4f, mono, "   " + groups.drop(5).joinToString(" "))
    }

    /**
     * Builds a new Paint on each call; size and baseline are in mm, and every line starts at LEFT.
     */
    private fun type(
        canvas: Canvas, mm: Float, baseline: Float, size: Float, typeface: Typeface, text: String
    ) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            this.typeface = typeface
            textSize = size * mm
        }
        canvas.drawText(text, LEFT * mm, baseline * mm, paint)
    }

    /** A dashed line between the two halves, labelled on a white background. */
    private fun drawCutLine(canvas: Canvas, mm: Float) {
        val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            strokeWidth = 0.3f * mm
            pathEffect = DashPathEffect(floatArrayOf(2f * mm, 1.5f * mm), 0f)
        }
        // The line runs from 6 to 204 mm, and the white box blanks it behind the label, which is
        // centred at 105 mm.
        canvas.drawLine(6f * mm, HALF * mm, 204f * mm, HALF * mm, line)
        canvas.drawRect(62f * mm, (HALF - 2.2f) * mm, 148f * mm, (HALF + 2.2f) * mm,
            Paint().apply { color = Color.WHITE })
        canvas.drawText(
            "cut here, and keep each half in a different place", 105f * mm, (HALF + 0.9f) * mm,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK
                typeface = Typeface.create(Typeface.SERIF, Typeface.ITALIC)
                textSize = 2.6f * mm
                textAlign = Paint.Align.CENTER
            })
    }

    private fun drawCode(canvas: Canvas, sheet: Sheet, left: Float, top: Float, side: Float) {
        val matrix = QrWrite.matrix(
            sheet.code, sheet.correction, SecretSheets.compact(sheet.code)
        )
        // Width of one module, leaving QUIET empty modules on each side inside side, which is
        // already in page units.
        val cell = side / (matrix.size + 2 * QrWrite.QUIET)
        val ink = Paint().apply { color = Color.BLACK; style = Paint.Style.FILL; isAntiAlias = false }

        // each cell is drawn slightly larger so neighbouring cells overlap
        for (row in matrix.indices) for (col in matrix[row].indices)
            if (matrix[row][col]) {
                val cx = left + (col + QrWrite.QUIET) * cell
                val cy = top + (row + QrWrite.QUIET) * cell
                canvas.drawRect(cx, cy, cx + cell + 0.05f, cy + cell + 0.05f, ink)
            }
    }

    companion object {
        /**
         * Layout constants are in mm, measured from the left edge of the page or the top of the
         * half.
         */
        private const val LEFT = 14f
        /** Characters per line of the smaller text. */
        private const val COLUMN = 30
        private const val TOP = 9f
        private const val CODE_SIDE = 120f
        private const val CODE_BOTTOM = 138f

        /** Half the height of an A4 page, in mm. */
        const val HALF = 148.5f

        /** Device name, the maker prefixed unless the model already starts with it. */
        fun phone(): String {
            // A maker "abc" with model "Z9" gives "Abc Z9"; a model that already starts with the
            // maker, in any case, is returned as is.
            val maker = Build.MANUFACTURER?.trim().orEmpty()
            val model = Build.MODEL?.trim().orEmpty()
            return if (maker.isEmpty() || model.startsWith(maker, ignoreCase = true)) model
            else "${maker.replaceFirstChar { it.titlecase(Locale.ROOT) }} $model"
        }

        /** Shortens [what] to [budget] characters, ending with an ellipsis. */
        fun cut(what: String, budget: Int): String =
            if (what.length <= budget) what else what.take(budget - 1) + "…"

        /** Wraps at spaces, else after '-', '.' or '_', else hard at [budget]; no character
         *  other than the breaking spaces is dropped. */
        fun wrap(what: String, budget: Int): List<String> {
            val lines = mutableListOf<String>()
            var rest = what
            while (rest.length > budget) {
                // The search starts at index budget itself, which is allowed because the space is
                // dropped. Only spaces past half the budget are used, which avoids very short
                // lines.
                val cut = rest.lastIndexOf(' ', budget)
                if (cut > budget / 2) { lines += rest.substring(0, cut); rest = rest.substring(cut + 1); continue }

                // Searches up to budget - 1 because the mark stays on the line; if none is found,
                // maxOf gives -1. With budget 10, "abcdef.ghijkl" breaks into "abcdef." and
                // "ghijkl".
                val soft = listOf('-', '.', '_').maxOf { rest.lastIndexOf(it, budget - 1) }
                val end = if (soft > budget / 2) soft + 1 else budget
                lines += rest.substring(0, end)
                rest = rest.substring(end)
            }
            // An empty input gives an empty list.
            if (rest.isNotEmpty()) lines += rest
            return lines
        }

        /** The eID uid, the first uid that is neither eID nor full name, and the full name,
         *  those that exist. */
        fun shown(uids: List<String>): List<String> = listOfNotNull(
            uids.find { it.startsWith("UID:urn:eid:") },
            uids.find { !it.startsWith("UID:urn:eid:") && !it.startsWith("FN:") },
            uids.find { it.startsWith("FN:") }
        )
    }
}
