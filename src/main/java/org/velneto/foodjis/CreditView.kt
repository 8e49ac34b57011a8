package org.velneto.foodjis

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import org.velneto.foodjis.pgpid.Credit

/**
 * Credit is shown as a four-step SELECTION on a slider, with a label carrying the meaning of
 * the chosen step.
 */
object CreditView {

    /** Ordered from the most reserved step to the fullest. */
    val RUNGS = listOf(Credit.NEVER, Credit.NONE, Credit.MARGINAL, Credit.FULL)

    /**
     * When [editable] is false the slider is disabled rather than hidden, and a note below it
     * says why. [onChange] is called with the chosen step when the user lets go of the slider.
     */
    fun of(context: Context, current: Credit, editable: Boolean, onChange: (Credit) -> Unit): View {
        val value = TextView(context).apply {
            textSize = 15f
            gravity = Gravity.END
        }
        val bar = SeekBar(context).apply {
            // Steps 0 to 3 are the indices into RUNGS, so progress always maps to a step.
            max = RUNGS.size - 1
            // A credit missing from RUNGS would give -1 and start at step 0.
            progress = RUNGS.indexOf(current).coerceAtLeast(0)
            isEnabled = editable
        }
        fun paint(at: Int) {
            val c = RUNGS[at]
            value.text = context.getString(labelOf(c))
            val col = context.getColor(colourOf(c))
            value.setTextColor(col)
            // NONE in normal weight, every other step in bold.
            value.setTypeface(null, if (c == Credit.NONE) Typeface.NORMAL else Typeface.BOLD)
            bar.progressDrawable.setColorFilter(col, PorterDuff.Mode.SRC_IN)
            bar.thumb.setColorFilter(col, PorterDuff.Mode.SRC_IN)
        }
        // Setting progress above ran before the listener existed, so the first paint is done by
        // hand.
        paint(bar.progress)
        bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Repaints on every change, including while dragging; only release commits.
            override fun onProgressChanged(b: SeekBar?, at: Int, fromUser: Boolean) {
                paint(at)
            }
            override fun onStartTrackingTouch(b: SeekBar?) {}
            // Commit once, on release, not on every step of a drag.
            override fun onStopTrackingTouch(b: SeekBar?) {
                onChange(RUNGS[b?.progress ?: 0])
            }
        })
        // Title row with the current value read out at its end.
        val head = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(
                TextView(context).apply {
                    setText(R.string.credit_title)
                    textSize = 13f
                    setTextColor(context.getColor(R.color.base_content_muted))
                    // Weight 1 pushes the value to the row's end.
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                },
            )
            addView(value)
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(head)
            addView(bar)
            if (!editable) addView(TextView(context).apply {
                this.setText(R.string.credit_needs_certified)
                textSize = 12f
                setTextColor(context.getColor(R.color.base_content_muted))
            })
            // Depends on the starting credit, not the slider, so it does not come and go while
            // dragging.
            if (current == Credit.NEVER) addView(TextView(context).apply {
                this.setText(R.string.credit_never_note)
                textSize = 12f
                setTextColor(context.getColor(R.color.base_content_muted))
            })
        }
    }


    /**
     * No else branch, so a new Credit value will not compile until it gets a label and a colour.
     */
    fun labelOf(credit: Credit): Int = when (credit) {
        Credit.NEVER -> R.string.credit_never
        Credit.NONE -> R.string.credit_none
        Credit.MARGINAL -> R.string.credit_marginal
        Credit.FULL -> R.string.credit_full
    }

    private fun colourOf(credit: Credit): Int = when (credit) {
        Credit.NEVER -> R.color.error_strong
        Credit.NONE -> R.color.base_content_muted
        Credit.MARGINAL -> R.color.brand_outbound
        Credit.FULL -> R.color.verdict_certified
    }
}
