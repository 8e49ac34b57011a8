package org.velneto.foodjis

import android.os.Bundle
import android.widget.LinearLayout

/** What is new in this version; the last screen of the column. */
class ChangelogActivity : Screen() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        show(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(Prose.heading(this@ChangelogActivity, getString(R.string.about_news)))
            addView(Prose.note(this@ChangelogActivity, "1.3.4"))
            addView(Journey.paragraph(this@ChangelogActivity, getString(R.string.news_1_3_4)))
        })
    }
}
