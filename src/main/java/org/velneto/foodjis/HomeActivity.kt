package org.velneto.foodjis

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.velneto.foodjis.pgpid.Cert
import org.velneto.foodjis.pgpid.CertDisplay

/** The launcher: whose key this is, and how it stands. */
class HomeActivity : Screen() {

    /** Where the anchor's summary goes; what the screen offers goes under it. */
    private val above by lazy { LinearLayout(this).apply { orientation = LinearLayout.VERTICAL } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        show(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(above)
        })
    }

    override fun onResume() {
        super.onResume()
        // The anchor may have changed while another screen was in front.
        above.removeAllViews()
        above.addView(summary())
    }

    /** The anchor's name, eid and verdict, or a word that no card has been met yet. */
    private fun summary(): View {
        val ring = settings.anchor?.let { store.get(it) }
            ?: return Journey.paragraph(this, getString(R.string.home_no_card), muted = true)
        val cert = Cert.of(ring, trust = settings.wot(store))
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(Prose.note(this@HomeActivity, getString(R.string.home_yours)))
            addView(Prose.heading(this@HomeActivity, CertDisplay.name(cert)).apply { setPadding(0, 0, 0, 0) })
            cert.eid?.let { addView(Prose.value(this@HomeActivity, it)) }
            addView(TextView(this@HomeActivity).apply {
                text = CertDisplay.validity(cert)
                setTextColor(getColor(CertDisplay.verdictForeground(cert)))
                setPadding(dp(10), dp(4), dp(10), dp(4))
                background = GradientDrawable().apply {
                    cornerRadius = resources.getDimension(R.dimen.radius_box)
                    setColor(getColor(CertDisplay.verdictBackground(cert)))
                }
            }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(8) })
        }
    }
}
