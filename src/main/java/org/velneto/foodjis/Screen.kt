package org.velneto.foodjis

import android.app.Activity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import org.velneto.foodjis.pgpid.CertStore
import java.io.File

/**
 * What every screen shares: the menu ([Menus]), the door to the screen below ([Footer]) and a
 * [StatusLine] for what it has just done.
 */
abstract class Screen : Activity() {

    val status by lazy { StatusLine(this).apply { visibility = View.GONE } }

    val settings get() = Settings(this)

    val store get() = CertStore(File(filesDir, "certs"))

    /** Pads in pixels, from dp. */
    fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /** Shows [content] scrolled, under the status line, above the door (none under the last). */
    fun show(content: View) {
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(8), dp(16), dp(8))
            addView(status)
            addView(content)
        }
        val scrolled = ScrollView(this).apply { addView(column) }
        setContentView(Footer.under(this, scrolled, if (Swipes.below(this) == null) View(this) else Footer.door(this)))
    }

    /** Says what was just done. */
    fun say(said: String, how: StatusLine.Tone = StatusLine.Tone.DONE) {
        status.visibility = View.VISIBLE
        status.say(said, how)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        Menus.build(this, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem) =
        Menus.select(this, item) || super.onOptionsItemSelected(item)
}
