package org.velneto.foodjis

import android.os.Bundle
import android.widget.LinearLayout

/** What the app is, and its version; in the column under Settings. */
class AboutActivity : Screen() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        show(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(Prose.heading(this@AboutActivity, getString(R.string.about_version, "1.3.4")))
            addView(Journey.paragraph(this@AboutActivity, getString(R.string.about_what)))
        })
    }
}
