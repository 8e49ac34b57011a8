package org.velneto.foodjis

import android.content.Context
import android.widget.Button

/** Buttons built in code. */
object Buttons {

    /** A small button that sits beside a field: its label as written, tight padding. */
    fun compact(context: Context, label: CharSequence, onClick: () -> Unit): Button = Button(context).apply {
        text = label
        isAllCaps = false
        textSize = 13f
        // The theme's minimum sizes would make it as big as a full button.
        minWidth = 0
        minimumWidth = 0
        minHeight = 0
        minimumHeight = 0
        val p = Journey.dp(context, 10)
        setPadding(p, p / 2, p, p / 2)
        setOnClickListener { onClick() }
    }
}
