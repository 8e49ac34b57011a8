package org.velneto.foodjis

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.os.Build
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.Menu
import android.view.MenuItem

/** The top-right nav (same menu everywhere), and the one place that knows each screen's place in
 *  it — both the menu items and the direction of travel between them. */
object Menus {
    // Menu item IDs.
    private const val HOME = 28689
    /**
     * The IDs only need to be distinct and identical in build and select.
     */
    private const val TOKEN = 28691
    private const val CERTS = 28690
    private const val CONF = 28692
    private const val JOURNAL = 28694
    private const val PGP = 28695

    /**
     * Primary pages go in group 0 and tools in group 1, which is where the divider falls.
     */
    private const val TOOLS = 1

    fun build(activity: Activity, menu: Menu) {
        val here = activity::class.java
        // Sections, so the primary pages and the tools read as two groups. The divider shows on
        // 28+; below it the bullet and the greying still make the same distinction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) menu.setGroupDividerEnabled(true)
        fun item(id: Int, label: Int, to: Class<out Activity>, tool: Boolean = false) {
            // The current screen is left out of its own menu.
            if (to == here) return
            val title = activity.getString(label)
            // The bullet sits at index 0 and the two spaces push the title to index 3, which the
            // spans below rely on.
            val spanned = SpannableString("•  $title").apply {
                setSpan(
                    ForegroundColorSpan(activity.getColor(R.color.brand_secondary)),
                    0, 1, 0,
                )
                // Tools are smaller, and their title (not the bullet) is greyed.
                if (tool) {
                    setSpan(RelativeSizeSpan(0.88f), 0, length, 0)
                    setSpan(
                        ForegroundColorSpan(activity.getColor(R.color.base_content_muted)),
                        3, length, 0,
                    )
                }
            }
            // Every item has order 0, so items appear in the order they are added.
            menu.add(if (tool) TOOLS else 0, id, 0, spanned).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
        item(HOME, R.string.home_title, HomeActivity::class.java)
        item(TOKEN, R.string.token_title, TokenActivity::class.java)
        item(CERTS, R.string.contacts_title, CertsActivity::class.java)
        item(CONF, R.string.conf_title, ConfActivity::class.java)
        item(PGP, R.string.pgp_title, PgpActivity::class.java, tool = true)
        item(JOURNAL, R.string.journal_title, JournalActivity::class.java, tool = true)
    }

    fun select(activity: Activity, item: MenuItem): Boolean {
        val to = when (item.itemId) {
            HOME -> HomeActivity::class.java
            TOKEN -> TokenActivity::class.java
            CERTS -> CertsActivity::class.java
            CONF -> ConfActivity::class.java
            PGP -> PgpActivity::class.java
            JOURNAL -> JournalActivity::class.java
            else -> return false
        }
        go(activity, to)
        return true
    }

    /**
     * Opens [target] with a slide matching its place in the running order: upwards within the
     * column, otherwise right or left depending on the direction of travel.
     */
    fun go(activity: Activity, target: Class<out Activity>, direction: Int = 0, downwards: Boolean = false) {
        // Going to the screen already shown does nothing.
        if (target == activity::class.java) return
        val fromIndex = Swipes.ROW.indexOf(activity::class.java)
        val toIndex = Swipes.ROW.indexOf(target)
        // downwards forces the vertical slide even outside the column.
        val vert = downwards || (activity::class.java in Swipes.COLUMN && target in Swipes.COLUMN)
        // An explicit direction wins. Otherwise a screen missing from ROW (index -1) counts as
        // forward, and so does a later one: from index 0 to index 2 slides right.
        val forward = if (direction != 0) direction > 0 else toIndex < 0 || fromIndex < 0 || toIndex > fromIndex
        val enter = if (vert) R.anim.slide_in_up else if (forward) R.anim.slide_in_right else R.anim.slide_in_left
        val exit = if (vert) R.anim.slide_out_up else if (forward) R.anim.slide_out_left else R.anim.slide_out_right
        activity.startActivity(
            Intent(activity, target).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_SINGLE_TOP),
            ActivityOptions.makeCustomAnimation(activity, enter, exit).toBundle(),
        )
    }
}
