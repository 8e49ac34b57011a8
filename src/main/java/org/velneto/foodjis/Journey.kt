/*
 * Builds the flow screens' shared views in code. strip refills a container with one equally
 * weighted column per step, each a numbered circle over a label, coloured by whether the step is
 * done, current or ahead, and wires only earlier steps to onPick. The other builders each return a
 * new styled TextView, or an AlertLine, for the caller to add. None keeps state, and pixel sizes
 * and paddings pass through dp.
 */
package org.velneto.foodjis

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/** Shared journey chrome on the flow screens: step strip, headings and boxed prose. */
object Journey {

    /**
     * Scales by screen density and truncates toward zero, e.g. 30 at density 2.75 gives 82.5, then
     * 82.
     */
    fun dp(context: Context, v: Int) = (v * context.resources.displayMetrics.density).toInt()

    /** Numbered step strip; `over` marks the whole journey as done. */
    fun strip(
        container: LinearLayout,
        labels: List<Int>,
        current: Int,
        over: Boolean,
        onPick: (Int) -> Unit,
    ) {
        val c = container.context
        // Clearing first lets a screen call strip again to redraw after a step change, instead of
        // appending a second strip.
        container.removeAllViews()
        labels.forEachIndexed { i, label ->
            val passed = over || i < current
            // When over is true every step counts as passed and none as current, so no dot is
            // highlighted and none is clickable. Example: with four labels and current = 2, steps
            // 0 and 1 are passed, step 2 is now, and step 3 is ahead.
            val now = !over && i == current
            // Earlier steps can be picked again; the current step and the ones after it cannot.
            val reachable = !over && i <= current
            // now is tested before passed, so the current step takes the secondary colour even
            // though it is also at most current.
            val (bg, fg) = when {
                now -> R.color.brand_secondary to R.color.base_100
                passed -> R.color.brand_primary to R.color.primary_content
                else -> R.color.base_300 to R.color.base_content_muted
            }
            LinearLayout(c).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                // Zero width with weight 1 shares the container's width equally among the steps.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)

                val dot = TextView(c).apply {
                    text = (i + 1).toString()
                    gravity = Gravity.CENTER
                    textSize = 14f
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(c.getColor(fg))
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(c.getColor(bg))
                    }
                    // An oval on a square 30 dp view draws a circle.
                    layoutParams = LinearLayout.LayoutParams(dp(c, 30), dp(c, 30))
                }
                addView(dot)

                val lbl = TextView(c).apply {
                    setText(label)
                    textSize = 12f
                    gravity = Gravity.CENTER
                    setTextColor(c.getColor(if (now) R.color.base_content else R.color.base_content_muted))
                    if (now) setTypeface(typeface, Typeface.BOLD)
                }
                addView(lbl)

                // Together these leave only steps with i < current clickable, and each passes its
                // zero-based index to onPick.
                if (reachable && !now) {
                    isClickable = true
                    setOnClickListener { onPick(i) }
                }
            }.also { container.addView(it) }
        }
    }

    fun heading(context: Context, text: Int) = TextView(context).apply {
        setText(text)
        textSize = 19f
        gravity = Gravity.CENTER
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(context.getColor(R.color.brand_primary))
        setPadding(0, dp(context, 4), 0, dp(context, 12))
    }

    /** A rounded box of text. */
    fun box(context: Context, text: CharSequence) = TextView(context).apply {
        setText(text)
        textSize = 15f
        setTextColor(context.getColor(R.color.base_content))
        val p = dp(context, 12)
        setPadding(p, p, p, p)
        background = GradientDrawable().apply {
            // The corner radius comes from a dimension resource, already converted to pixels by
            // getDimension.
            cornerRadius = context.resources.getDimension(R.dimen.radius_box)
            setColor(context.getColor(R.color.base_200))
        }
    }

    /** Explanatory prose, optionally muted. */
    fun paragraph(context: Context, text: CharSequence, muted: Boolean = false) = TextView(context).apply {
        setText(text)
        textSize = 14f
        setTextColor(context.getColor(if (muted) R.color.base_content_muted else R.color.base_content))
        setPadding(0, dp(context, 10), 0, 0)
    }

    /** A state line tinted by its alert kind. */
    fun alert(context: Context, text: CharSequence, kind: AlertLine.Alert) =
        AlertLine(context).apply { alert(text, kind) }

    /** A dim, selectable monospace detail line shown under a flow. */
    fun detail(context: Context, text: String) = TextView(context).apply {
        setText(text)
        textSize = 12f
        typeface = Typeface.MONOSPACE
        setTextColor(context.getColor(R.color.base_content_muted))
        // Selectable so the detail can be copied.
        setTextIsSelectable(true)
        setPadding(0, dp(context, 8), 0, 0)
    }
}
