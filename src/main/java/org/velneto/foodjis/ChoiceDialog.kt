/*
 * Builds a dialog whose body is a column of clickable rows, one per choice, each pairing a bullet
 * with a label that fills the remaining width. Tapping a row dismisses the dialog and then calls
 * onPick with that row's position in choices; the cancel button only dismisses.
 */
package org.velneto.foodjis

import android.app.Activity
import android.app.AlertDialog
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A list dialog whose choices are tappable ROWS, each a bullet and a label.
 *
 * Tapping a row dismisses the dialog and reports the row's index; cancelling reports nothing.
 */
object ChoiceDialog {

    fun show(activity: Activity, title: String, choices: List<CharSequence>, onPick: (Int) -> Unit) {
        val builder = AlertDialog.Builder(activity)

        // Views use the builder's context, which carries the dialog theme.
        val column = LinearLayout(builder.context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(activity, 8), dp(activity, 4), dp(activity, 8), 0)
        }
        // The dialog is created before the rows so every row's listener can dismiss it.
        val dialog = builder.setTitle(title).setView(column).setNegativeButton(android.R.string.cancel, null).create()

        choices.forEachIndexed { i, label ->
            val row = LinearLayout(builder.context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                isClickable = true
                isFocusable = true
                setBackgroundResource(android.R.drawable.list_selector_background)
                setPadding(dp(activity, 12), dp(activity, 14), dp(activity, 12), dp(activity, 14))
            }
            row.addView(TextView(builder.context).apply {
                text = "\u2022"
                textSize = 22f
                setTextColor(activity.getColor(R.color.brand_secondary))
                setPadding(0, 0, dp(activity, 12), 0)
            })
            row.addView(TextView(builder.context).apply {
                text = label
                textSize = 16f
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            })
            // Dismissal runs before onPick; i is the position in choices, e.g. 0 for the first
            // row.
            row.setOnClickListener { dialog.dismiss(); onPick(i) }
            column.addView(row)
        }
        dialog.show()
    }

    private fun dp(activity: Activity, value: Int): Int =
        (value * activity.resources.displayMetrics.density).toInt()
}
