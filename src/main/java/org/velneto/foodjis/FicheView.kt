package org.velneto.foodjis

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import org.velneto.foodjis.pgpid.CertDisplay

/**
 * A fiche: [CertDisplay.Row]s one under the other. Each row shows its label above its value
 * ([Fiche.line], with the glyph and its badge), its action at the end of the line, and the rows
 * it folds under a tap. What a tap asks for goes to the callback given to [show], with the
 * [Part] that was tapped; the row carries the rest (its action, link or fingerprint).
 */
class FicheView(context: Context) : LinearLayout(context) {

    /** The part of a row a tap was on. */
    enum class Part {
        /** The row's [CertDisplay.Row.action], at the end of its line. */
        ACTION,
        /** The row's [CertDisplay.Row.glyphAction], on its glyph. */
        GLYPH,
        /** The row's [CertDisplay.Row.link], on its value. */
        LINK,
        /** The row's [CertDisplay.Row.opens], anywhere else on the row. */
        OPENS,
    }

    init {
        orientation = VERTICAL
    }

    /** Lays out [rows] in place of what was shown, a thin rule between two; taps go to [onTap]. */
    fun show(rows: List<CertDisplay.Row>, onTap: (CertDisplay.Row, Part) -> Unit) {
        removeAllViews()
        rows.forEachIndexed { i, row ->
            if (i > 0) addView(rule(context, true))
            addView(block(row, onTap))
        }
    }

    private fun block(row: CertDisplay.Row, onTap: (CertDisplay.Row, Part) -> Unit): View {
        val c = context
        val block = LinearLayout(c).apply {
            orientation = VERTICAL
            val p = Journey.dp(c, 6)
            setPadding(p, p, p, p)
            row.ground?.let { ground ->
                background = GradientDrawable().apply {
                    cornerRadius = resources.getDimension(R.dimen.radius_box)
                    setColor(c.getColor(ground))
                }
            }
        }
        if (row.label.isNotEmpty()) block.addView(TextView(c).apply {
            text = row.label
            textSize = 12f
            setTextColor(c.getColor(R.color.base_content_muted))
        })
        val line = LinearLayout(c).apply {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        line.addView(value(row, onTap), LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        val folded = LinearLayout(c).apply {
            orientation = VERTICAL
            visibility = View.GONE
            setPadding(Journey.dp(c, 12), 0, 0, 0)
            row.folds.forEach { addView(block(it, onTap)) }
        }
        val arrow = TextView(c).apply {
            text = "▸"
            textSize = 15f
            setTextColor(c.getColor(R.color.brand_secondary))
            setPadding(Journey.dp(c, 8), 0, Journey.dp(c, 8), 0)
        }
        if (row.folds.isNotEmpty()) line.addView(arrow)
        row.action?.let { line.addView(action(row, it, onTap)) }
        block.addView(line)
        if (row.folds.isNotEmpty()) block.addView(folded)
        // A row that folds opens and closes on a tap; one that opens a cert asks for it.
        when {
            row.folds.isNotEmpty() -> tappable(block) {
                val open = folded.visibility != View.VISIBLE
                folded.visibility = if (open) View.VISIBLE else View.GONE
                arrow.text = if (open) "▾" else "▸"
            }
            row.opens != null -> tappable(block) { onTap(row, Part.OPENS) }
        }
        return block
    }

    /** The value as [Fiche.line] gives it, with the row's face, inks, italic, box and taps. */
    private fun value(row: CertDisplay.Row, onTap: (CertDisplay.Row, Part) -> Unit) = TextView(context).apply {
        val c = context
        val text = SpannableString(Fiche.line(c, row))
        // The value ends the line; whatever is before it is the glyph and its space.
        val from = text.length - row.value.length
        row.ink?.let { ink ->
            text.setSpan(ForegroundColorSpan(c.getColor(ink)), from + row.inkFrom, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (row.italicFrom >= 0) {
            text.setSpan(StyleSpan(Typeface.ITALIC), from + row.italicFrom, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        val glyph = row.glyph
        if (row.glyphAction != null && glyph != null) {
            text.setSpan(tap { onTap(row, Part.GLYPH) }, 0, glyph.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (row.link != null && row.value.isNotEmpty()) {
            text.setSpan(tap { onTap(row, Part.LINK) }, from, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        setText(text)
        textSize = 15f
        setTextColor(c.getColor(R.color.base_content))
        if (row.mono) typeface = Typeface.MONOSPACE
        if (text.getSpans(0, text.length, ClickableSpan::class.java).isNotEmpty()) {
            movementMethod = LinkMovementMethod.getInstance()
        }
        if (row.boxed) {
            val p = Journey.dp(c, 12)
            setPadding(p, p, p, p)
            background = GradientDrawable().apply {
                cornerRadius = c.resources.getDimension(R.dimen.radius_box)
                setColor(c.getColor(R.color.base_200))
            }
        }
    }

    /** A span that runs [then] when tapped, in the brand's ink. */
    private fun tap(then: () -> Unit) = object : ClickableSpan() {
        override fun onClick(widget: View) = then()
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color = context.getColor(R.color.brand_primary)
        }
    }

    /** The action at the end of the line; a blocked one is greyed and says why it is. */
    private fun action(row: CertDisplay.Row, action: CertDisplay.Action, onTap: (CertDisplay.Row, Part) -> Unit) =
        TextView(context).apply {
            val c = context
            text = action.label
            textSize = 14f
            val blocked = action.blockedBecause
            setTextColor(c.getColor(if (blocked == null) R.color.brand_secondary else R.color.base_content_muted))
            setPadding(Journey.dp(c, 8), Journey.dp(c, 6), Journey.dp(c, 8), Journey.dp(c, 6))
            tappable(this) {
                if (blocked == null) onTap(row, Part.ACTION)
                else Toast.makeText(c, blocked, Toast.LENGTH_LONG).show()
            }
        }

    private fun tappable(view: View, then: () -> Unit) {
        view.isClickable = true
        view.foreground = context.getDrawable(selectableBackground(context))
        view.setOnClickListener { then() }
    }

    companion object {
        /** A line across, to part rows or a door from what is above it: thin, or twice as thick. */
        fun rule(context: Context, thin: Boolean): View = View(context).apply {
            setBackgroundColor(context.getColor(R.color.base_300))
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, Journey.dp(context, if (thin) 1 else 2))
        }

        /** The theme's ripple for something one can tap. */
        fun selectableBackground(context: Context): Int = TypedValue().also {
            context.theme.resolveAttribute(android.R.attr.selectableItemBackground, it, true)
        }.resourceId
    }
}
