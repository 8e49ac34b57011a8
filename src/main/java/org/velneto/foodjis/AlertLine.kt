package org.velneto.foodjis

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorRes

/**
 * A line under a field or a step that says something only when there is something to say: a
 * warning in the error ink by default ([say]), or a tinted box of a given [Alert] kind ([alert]).
 */
class AlertLine(context: Context) : TextView(context) {

    /** The kinds of alert, each with its ground and its ink. */
    enum class Alert(@ColorRes val ground: Int, @ColorRes val ink: Int) {
        ERROR(R.color.verdict_revoked, R.color.verdict_revoked_ink),
    }

    init {
        textSize = 13f
        setTextColor(context.getColor(R.color.error))
        setPadding(0, Journey.dp(context, 2), 0, 0)
        visibility = View.GONE
    }

    /** Shows [text] in the line's own ink, or hides the line when it is null. */
    fun say(text: String?) {
        setText(text)
        visibility = if (text == null) View.GONE else View.VISIBLE
    }

    /** Shows [text] in a rounded box tinted for its [kind]. */
    fun alert(text: CharSequence, kind: Alert) {
        setText(text)
        setTextColor(context.getColor(kind.ink))
        background = GradientDrawable().apply {
            cornerRadius = resources.getDimension(R.dimen.radius_box)
            setColor(context.getColor(kind.ground))
        }
        val p = Journey.dp(context, 12)
        setPadding(p, Journey.dp(context, 8), p, Journey.dp(context, 8))
        visibility = View.VISIBLE
    }
}
