package org.velneto.foodjis

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * La porte basse : le pied partagé par les écrans. Elle porte le nom de la
 * colonne d'en dessous et y mène d'un toucher.
 */
object Footer {

    /** La porte, nommée d'après la colonne d'en dessous et menant par défaut vers elle. */
    fun door(activity: Activity, label: CharSequence = columnLabel(activity),
        act: () -> Boolean = { Swipes.down(activity) }): View {
        val d = activity.resources.displayMetrics.density
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            addView(FicheView.rule(activity, true))
            addView(TextView(activity).apply {
                text = "\u2304  $label  \u2304"
                textSize = 15f
                gravity = Gravity.CENTER
                setTextColor(activity.getColor(R.color.brand_secondary))
                setPadding(0, (2 * d).toInt(), 0, (6 * d).toInt())
                isClickable = true
                setBackgroundResource(FicheView.selectableBackground(activity))
                // The Boolean returned by act is ignored here.
                setOnClickListener { act() }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
    }

    /** Le nom de la colonne d'en dessous. */
    private fun columnLabel(activity: Activity): CharSequence = when (Swipes.below(activity)) {
        // Any class other than these two falls back to R.string.conf_title.
        AboutActivity::class.java -> activity.getString(R.string.about_version, "1.3.4")
        ChangelogActivity::class.java -> activity.getString(R.string.about_news)
        else -> activity.getString(R.string.conf_title)
    }

    /** Empile le contenu de la colonne et sa porte : la même forme partout. */
    fun under(activity: Activity, content: View, door: View = door(activity)): View =
        LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // A height of 0 with weight 1 gives the content all the space left over, which keeps
            // the door at the bottom.
            addView(content, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(door)
        }
}
