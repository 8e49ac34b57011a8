package org.velneto.foodjis

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.velneto.foodjis.pgpid.Journal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The journal: what was asked, said, done and what went wrong, newest last, as it comes. */
class JournalActivity : Screen() {

    private val lines by lazy {
        TextView(this).apply {
            textSize = 13f
            setLineSpacing(0f, 1.15f)
            setTextIsSelectable(true)
        }
    }

    private val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)

    /** The watcher that was set before this screen was shown, called on from ours. */
    private var before: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        show(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(FlowRow(this@JournalActivity).apply {
                addView(Buttons.compact(this@JournalActivity, getString(R.string.journal_page_clear)) {
                    Journal.clear()
                    // The watchers hear of it, so that a kept journal is emptied too.
                    Journal.watcher?.invoke()
                })
            })
            addView(lines)
        })
    }

    override fun onStart() {
        super.onStart()
        before = Journal.watcher
        val chained = before
        Journal.watcher = {
            chained?.invoke()
            runOnUiThread { refresh() }
        }
        refresh()
    }

    override fun onStop() {
        Journal.watcher = before
        super.onStop()
    }

    /** Every line with its time, in its tone's ink, the newest in sight. */
    private fun refresh() {
        val text = SpannableStringBuilder()
        for (line in Journal.lines()) {
            if (text.isNotEmpty()) text.append('\n')
            val from = text.length
            text.append(time.format(Date(line.at))).append("  ").append(line.text(this))
            text.setSpan(ForegroundColorSpan(getColor(inkOf(line.tone))), from, text.length, 0)
        }
        lines.text = text.ifEmpty { getString(R.string.journal_page_empty) }
        (lines.parent?.parent?.parent as? ScrollView)?.let { it.post { it.fullScroll(View.FOCUS_DOWN) } }
    }

    private fun inkOf(tone: Journal.Tone) = when (tone) {
        Journal.Tone.ASKED -> R.color.base_content_muted
        Journal.Tone.SAID -> R.color.base_content
        Journal.Tone.DONE -> R.color.verdict_certified_ink
        Journal.Tone.WARNED -> R.color.verdict_uncertified_ink
        Journal.Tone.FAILED -> R.color.error
    }
}
