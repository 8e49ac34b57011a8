package org.velneto.foodjis

import android.app.Activity

/**
 * Where the screens stand: the primary ones side by side in a row, the settings and what
 * follows them in a column under it.
 */
object Swipes {

    /** The primary screens, in menu order. */
    val ROW: List<Class<out Activity>> =
        listOf(HomeActivity::class.java, TokenActivity::class.java, CertsActivity::class.java)

    /** The column, top to bottom. */
    val COLUMN: List<Class<out Activity>> =
        listOf(ConfActivity::class.java, AboutActivity::class.java, ChangelogActivity::class.java)

    /**
     * The screen under [activity]: the next one down the column, none under its last one, and
     * the column's top under any screen outside it.
     */
    fun below(activity: Activity): Class<out Activity>? {
        val at = COLUMN.indexOf(activity::class.java)
        return if (at < 0) COLUMN.first() else COLUMN.getOrNull(at + 1)
    }

    /** Goes to the screen under [activity], sliding down; false when there is none. */
    fun down(activity: Activity): Boolean {
        val target = below(activity) ?: return false
        Menus.go(activity, target, downwards = true)
        return true
    }
}
