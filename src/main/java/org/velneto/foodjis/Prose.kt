/*
 * Each function builds a new TextView that holds the given string and differs only in text size
 * and one styling step.
 */
package org.velneto.foodjis

import android.content.Context
import android.graphics.Typeface
import android.widget.TextView

/** Plain text views: bold headings, monospace values and muted notes. */
object Prose {
    fun heading(context: Context, said: String) = TextView(context).apply {
        text = said
        textSize = 17f
        setTypeface(typeface, Typeface.BOLD)
        // The 16 dp top gap becomes pixels through the screen density, giving 32 px at density 2.
        setPadding(0, (16 * resources.displayMetrics.density).toInt(), 0, 0)
    }

    fun value(context: Context, said: String) = TextView(context).apply {
        text = said
        textSize = 15f
        typeface = Typeface.MONOSPACE
    }

    fun note(context: Context, said: String) = TextView(context).apply {
        text = said
        textSize = 13f
        setTextColor(context.getColor(R.color.base_content_muted))
    }
}
