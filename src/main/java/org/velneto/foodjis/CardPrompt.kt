/*
 * Builds a card-reading dialog and changes it in place while the exchange runs. show builds the
 * view tree and returns the dialog. It also stores the picture frame, body text and hint under
 * that dialog in a map, so say and done can find those views again from the dialog alone. hide
 * dismisses the dialog and drops its entry, after which say and done do nothing for it. The
 * picture frame first holds a looping Waves view, which done swaps for a static Tick. onGiveUp is
 * reachable from the cancel button and from cancelling the dialog until done takes both away.
 */
package org.velneto.foodjis

import android.animation.ValueAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.Gravity
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.util.WeakHashMap
import kotlin.math.PI
import kotlin.math.sin

/**
 * The modal shown while a card is being read: an animated picture of the card at the reader,
 * a message that can be updated while the exchange runs, and a hint to keep the card in place.
 */
object CardPrompt {

    /**
     * Holds the views that say and done change after show returns, so callers only need to keep
     * the dialog.
     */
    private class Parts(val picture: FrameLayout, val body: TextView, val hint: TextView)

    /**
     * Keys are held weakly, as WeakHashMap does, but hide removes each entry explicitly rather
     * than relying on that.
     */
    private val parts = WeakHashMap<AlertDialog, Parts>()

    fun show(activity: Activity, body: String, onGiveUp: () -> Unit): AlertDialog {
        /**
         * 24 dp in pixels, used as the padding unit; at density 2.0 this is 48 px, giving the body
         * 24 px and the hint 16 px of top padding.
         */
        val dp = (activity.resources.displayMetrics.density * 24).toInt()

        val picture = FrameLayout(activity)
        /**
         * Waves starts its animator when attached to the window, so no start call is needed here.
         */
        picture.addView(Waves(activity))

        val text = TextView(activity).apply {
            this.text = body
            textSize = 15f
            gravity = Gravity.CENTER
            setPadding(0, dp / 2, 0, 0)
        }
        val hint = TextView(activity).apply {
            this.text = activity.getString(R.string.card_keep_on_reader)
            textSize = 13f
            gravity = Gravity.CENTER
            setTextColor(activity.getColor(R.color.base_content_muted))
            setPadding(0, dp / 3, 0, 0)
        }

        val message = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp, dp, dp, 0)
            // The picture gets the full width and a fixed 140 dp height (280 px at density 2.0);
            // Waves scales its drawing to whatever size results.
            addView(picture, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (140 * activity.resources.displayMetrics.density).toInt(),
            ))
            addView(text)
            addView(hint)
        }

        /**
         * The cancel button and a back press or outside tap both lead to onGiveUp.
         */
        val dialog = AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.card_present_title))
            .setView(message)
            .setNegativeButton(android.R.string.cancel) { _, _ -> onGiveUp() }
            .setOnCancelListener { onGiveUp() }
            .create()

        // Sit it near the top of the screen rather than in the middle.
        dialog.window?.let {
            it.setGravity(Gravity.TOP)
            // With TOP gravity, y is an offset down from the top edge: 24 dp, or 48 px at density
            // 2.0.
            it.attributes = it.attributes.apply {
                y = (24 * activity.resources.displayMetrics.density).toInt()
            }
        }
        dialog.show()
        /**
         * This entry is what lets say, done and hide reach these views later.
         */
        parts[dialog] = Parts(picture, text, hint)
        return dialog
    }

    fun say(dialog: AlertDialog?, text: String) {
        if (dialog == null) return
        // A dialog with no entry, such as one already passed to hide, is ignored.
        parts[dialog]?.body?.text = text
    }

    /**
     * Turns the prompt into a confirmation: the waves give way to a tick, the hint and the
     * cancel button are hidden, and the dialog can no longer be cancelled.
     */
    fun done(dialog: AlertDialog?, text: String) {
        if (dialog == null) return
        // Without an entry nothing changes at all, not even the title.
        val p = parts[dialog] ?: return
        // Removing Waves detaches it from the window, which cancels its animator.
        p.picture.removeAllViews()
        p.picture.addView(Tick(dialog.context), FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        ))
        p.body.text = text
        // INVISIBLE keeps the hint's space, so the dialog keeps its height.
        p.hint.visibility = View.INVISIBLE
        dialog.setTitle(dialog.context.getString(R.string.card_done_title))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.visibility = View.INVISIBLE
        // With no cancel listener and cancelling disabled, a back press can no longer reach
        // onGiveUp after the exchange is done.
        dialog.setOnCancelListener(null)
        dialog.setCancelable(false)
    }

    fun hide(dialog: AlertDialog?) {
        // Dismisses only a dialog still showing, but removes the entry either way, so repeated
        // calls do no harm.
        dialog?.takeIf { it.isShowing }?.dismiss()
        dialog?.let { parts.remove(it) }
    }

    /** Animated "waves": three arcs expanding from the reader, fading as they go. */
    private class Waves(context: Context) : View(context) {
        private val ink = Paint(Paint.ANTI_ALIAS_FLAG)
        /**
         * Position in the current cycle, from 0 to 1.
         */
        private var phase = 0f
        /**
         * Counts from 0 to 1 evenly every 1800 ms without end, storing each value in phase and
         * requesting a redraw.
         */
        private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1800
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                phase = it.animatedValue as Float
                invalidate()
            }
        }

        override fun onAttachedToWindow() { super.onAttachedToWindow(); animator.start() }
        override fun onDetachedFromWindow() { animator.cancel(); super.onDetachedFromWindow() }

        override fun onDraw(canvas: Canvas) {
            val w = width.toFloat()
            val h = height.toFloat()
            // Every size below is a multiple of "u", so the picture scales with the view.
            val u = (minOf(w / 4, h / 3))
            val cx = w / 2
            val cy = h / 2
            ink.style = Paint.Style.FILL

            ink.color = context.getColor(R.color.brand_primary)
            // An upright 1u by 2.4u block left of centre, spanning cx-1.75u to cx-0.75u.
            val reader = RectF(cx - u * 1.75f, cy - u * 1.2f, cx - u * 0.75f, cy + u * 1.2f)
            val corner = u * 0.18f
            canvas.drawRoundRect(reader, corner, corner, ink)

            // The card sways sideways with the animation.
            val radius = u * 0.12f
            // One full sine period per cycle moves the card between -0.12u and +0.12u and back.
            val sway = sin(phase * 2 * PI).toFloat() * radius
            ink.color = context.getColor(R.color.brand_secondary)
            // The card is 1.2u wide and 1.1u high, right of centre.
            val card = RectF(u * 0.65f + cx - sway, cy - u * 0.55f, cx + u * 1.85f - sway, cy + u * 0.55f)
            canvas.drawRoundRect(card, radius, radius, ink)

            ink.color = context.getColor(R.color.base_100)
            // The chip is 0.34u wide and 0.36u high, on the card's left edge.
            val chip = RectF(
                card.left + u * 0.14f, card.centerY() - corner,
                card.left + u * 0.48f, card.centerY() + corner,
            )
            val chipCorner = u * 0.05f
            canvas.drawRoundRect(chip, chipCorner, chipCorner, ink)

            ink.style = Paint.Style.STROKE
            ink.strokeWidth = u * 0.1f
            for (i in 0 until 3) {
                // Offsetting each arc by a third of a cycle spaces the waves evenly; phase 0.5
                // gives t = 0.5, 0.833 and 0.167.
                val t = (phase + i / 3f) % 1f
                // The radius grows from 0.35u at t = 0 towards 1.25u as t nears 1.
                val r = (t * 0.9f + 0.35f) * u
                // The colour is set on every pass because setting it also resets the alpha left by
                // the previous arc.
                ink.color = context.getColor(R.color.brand_secondary)
                // Alpha falls from 255 to 0 as t rises, so each arc fades as it widens.
                ink.alpha = (255 * (1f - t)).toInt().coerceIn(0, 255)
                // A 110-degree arc from -55 to +55 degrees around the reader's right edge, opening
                // towards the card.
                canvas.drawArc(RectF(reader.right - r, cy - r, reader.right + r, cy + r), -55f, 110f, false, ink)
            }
        }
    }

    /** A filled circle with a check mark knocked out of it, shown once the exchange is done. */
    private class Tick(context: Context) : View(context) {
        private val ink = Paint(Paint.ANTI_ALIAS_FLAG)
        private val path = Path()
        override fun onDraw(canvas: Canvas) {
            // The radius is 80% of half the smaller side, leaving a margin inside the view.
            val r = minOf(width, height) / 2f * 0.8f
            val cx = width / 2f
            val cy = height / 2f
            ink.style = Paint.Style.FILL
            ink.color = context.getColor(R.color.brand_secondary)
            canvas.drawCircle(cx, cy, r, ink)
            ink.style = Paint.Style.STROKE
            ink.strokeWidth = r * 0.2f
            ink.strokeCap = Paint.Cap.ROUND
            ink.strokeJoin = Paint.Join.ROUND
            ink.color = context.getColor(R.color.base_100) // a knockout, not a colour
            path.reset()
            // The mark runs from the left, down to a low corner, then up to the upper right, in
            // units of r.
            path.moveTo(cx - r * 0.45f, cy + r * 0.02f)
            path.lineTo(cx - r * 0.12f, cy + r * 0.35f)
            path.lineTo(cx + r * 0.48f, cy - r * 0.30f)
            canvas.drawPath(path, ink)
        }
    }
}
