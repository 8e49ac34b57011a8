package org.velneto.foodjis

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.widget.TextView
import androidx.annotation.ColorRes

/** The one sentence a screen says about what it has just done, coloured by its [Tone]. */
class StatusLine(context: Context) : TextView(context) {

    /** What kind of news this is. */
    enum class Tone(@ColorRes val ground: Int, @ColorRes val ink: Int) {
        CALM(R.color.base_200, R.color.base_content_muted),
        ASK(R.color.brand_secondary, R.color.base_100),
        DONE(R.color.verdict_certified, R.color.verdict_certified_ink),
        REFUSED(R.color.error, R.color.verdict_broken_ink),
    }

    /**
     * Kept because the text alone cannot tell whether the colours already match.
     */
    private var tone: Tone? = null
    /**
     * Non-null only while a pulse runs; it is set only after the fade-in ends.
     */
    private var pulse: ObjectAnimator? = null

    init {
        // The float overload is in sp.
        textSize = 17f
        val s = resources.displayMetrics.density
        // 12 dp sideways and 10 dp vertically; for example, at density 2 this is 24 px and 20 px.
        setPadding((12 * s).toInt(), (10 * s).toInt(), (12 * s).toInt(), (10 * s).toInt())
    }

    /**
     * Show a sentence in the given tone, fading it in, and optionally pulse it once it has arrived.
     *
     * Does nothing if that exact line is already showing.
     */
    fun say(said: String, how: Tone, pulsing: Boolean = false) {
        // Because pulse is set only after the fade, repeating a pulsing line during the 250 ms
        // fade restarts it.
        if (text == said && tone == how && pulsing == (pulse != null)) return
        // Otherwise the old pulse keeps driving alpha over the new fade.
        pulse?.cancel()
        pulse = null
        tone = how
        setText(said)
        setTextColor(context.getColor(how.ink))
        background = GradientDrawable().apply {
            cornerRadius = resources.getDimension(R.dimen.radius_box)
            setColor(context.getColor(how.ground))
        }
        alpha = 0f
        // Starts 8 dp above its place; for example, -24 px at density 3.
        translationY = -8f * resources.displayMetrics.density
        animate().alpha(1f).translationY(0f).setDuration(250).withEndAction {
            // Pulse only once the line has arrived, and only if it still says the same thing.
            if (pulsing && pulse == null && text == said) {
                // Dims to 0.45 and back, one 1.1 s cycle, until the next say() cancels it.
                pulse = ObjectAnimator.ofFloat(this, "alpha", 1f, 0.45f).apply {
                    duration = 550
                    repeatMode = ValueAnimator.REVERSE
                    repeatCount = ValueAnimator.INFINITE
                    start()
                }
            }
        }.start()
    }
}
