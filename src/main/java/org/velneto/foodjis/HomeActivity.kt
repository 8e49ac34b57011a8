package org.velneto.foodjis

import android.content.pm.PackageManager
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.velneto.foodjis.pgpid.Cert
import org.velneto.foodjis.pgpid.CertDisplay
import org.velneto.foodjis.pgpid.Certify
import org.velneto.foodjis.pgpid.Credit
import org.velneto.foodjis.pgpid.Eid
import org.velneto.foodjis.pgpid.Signing

/**
 * The launcher: whose key this is, and how it stands; under it, the certify journey: whose eid,
 * which of the keys carrying it is theirs, then the anchor's card signs it.
 */
class HomeActivity : Screen() {

    /** Where the anchor's summary goes; what the screen offers goes under it. */
    private val above by lazy { LinearLayout(this).apply { orientation = LinearLayout.VERTICAL } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        show(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(above)
            addView(strip, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(24) })
            addView(body)
        })
        choose(Way.TYPED)
        render()
    }

    override fun onDestroy() {
        place?.forget()
        super.onDestroy()
    }

    /** The location permission's answer goes to the u5 maker that asked for it. */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != U5Make.LOCATION_REQUEST) return
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) place?.locate() else place?.refused()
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
            }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(8) })
        }
    }

    // — the certify journey —

    /** How the other person's eid is given. */
    private enum class Way { TYPED, PAPERS, PLACE }

    private val strip by lazy { LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL } }
    private val body by lazy { LinearLayout(this).apply { orientation = LinearLayout.VERTICAL } }

    private var step = 0
    private var over = false
    private var way = Way.TYPED
    private var papers: U4Form? = null
    private var place: U5Make? = null

    /** The eid whose keys are sought, once asked. */
    private var eid: String? = null
    /** What the search for the eid's keys gave: null while it runs. */
    private var found: Result<List<String>>? = null
    /** Where the hidden window sits in the candidates' fingerprints. */
    private var offset = 0
    /** The key the window picked. */
    private var chosen: String? = null
    private var credit = Credit.DEFAULT

    private val typed by lazy {
        EditText(this).apply {
            setHint(R.string.journey_eid_hint)
            typeface = Typeface.MONOSPACE
            isSaveEnabled = false
            Fields.keepPrivate(this)
            addTextChangedListener(Fields.watch { changed() })
        }
    }
    private val ways by lazy {
        mapOf(Way.TYPED to R.string.journey_typed, Way.PAPERS to R.string.journey_papers, Way.PLACE to R.string.journey_place)
            .mapValues { (w, label) -> Buttons.compact(this, getString(label)) { choose(w) } }
    }
    /** Holds the input of the way chosen. */
    private val maker by lazy { LinearLayout(this).apply { orientation = LinearLayout.VERTICAL } }
    private val unsound by lazy { AlertLine(this) }
    private val find by lazy { Button(this).apply { setText(R.string.journey_find); setOnClickListener { seek() } } }

    /** The first step's page, kept whole so that stepping back finds it as it was left. */
    private val whose by lazy {
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(Journey.heading(this@HomeActivity, R.string.journey_whose))
            addView(FlowRow(this@HomeActivity).apply { ways.values.forEach { addView(it) } })
            addView(maker)
            addView(unsound)
            addView(find)
        }
    }

    /** Draws the strip and the page of the current step. */
    private fun render() {
        Journey.strip(strip, listOf(R.string.journey_step_whose, R.string.journey_step_which, R.string.journey_step_sign),
            step, over) { step = it; render() }
        body.removeAllViews()
        body.addView(when {
            over -> donePage()
            step == 0 -> whose
            step == 1 -> whichPage()
            else -> signPage()
        })
    }

    private fun choose(w: Way) {
        way = w
        ways.forEach { (other, button) -> button.isEnabled = other != w }
        maker.removeAllViews()
        maker.addView(when (w) {
            Way.TYPED -> typed
            Way.PAPERS -> (papers ?: U4Form(this, getString(R.string.journey_papers_lead)) { changed() }.also { papers = it }).view
            Way.PLACE -> (place ?: U5Make(this) { changed() }.also { place = it }).view
        })
        changed()
    }

    /** The eid the chosen way gives now, or null. The makers call [changed] before they are held. */
    private fun made(): String? = when (way) {
        Way.TYPED -> Eid.bare(typed.text.toString())
        Way.PAPERS -> papers?.outcome?.u4?.let { "u4$it" }
        Way.PLACE -> place?.eid
    }

    private fun changed() {
        val eid = made()
        unsound.say(if (way == Way.TYPED && typed.text.isNotBlank() && eid == null) getString(R.string.journey_eid_unsound) else null)
        find.isEnabled = eid != null
    }

    /** Looks for the keys carrying the eid made, away from the main thread. */
    private fun seek() {
        val sought = made() ?: return
        eid = sought
        found = null
        step = 1
        render()
        val certify = Certify(store, settings.keyserver())
        Thread {
            val result = runCatching { certify.candidates(sought) }
            runOnUiThread {
                // A search left behind for another eid says nothing.
                if (eid != sought || step != 1) return@runOnUiThread
                found = result
                offset = Certify.drawOffset()
                render()
            }
        }.start()
    }

    /** The keys found shown with a window hidden, and the field where its characters are typed. */
    private fun whichPage(): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(Journey.heading(this@HomeActivity, R.string.journey_which))
        val result = found ?: return@apply addView(Journey.paragraph(this@HomeActivity,
            getString(R.string.journey_searching, eid), muted = true))
        val candidates = result.getOrElse { trouble ->
            val why = when ((trouble as? Certify.Refused)?.why) {
                Certify.Failure.NOT_FOUND -> getString(R.string.journey_not_found)
                Certify.Failure.UNREACHABLE -> getString(R.string.journey_unreachable)
                Certify.Failure.NO_MATCH -> getString(R.string.journey_too_many)
                else -> trouble.message ?: trouble.toString()
            }
            return@apply addView(Journey.alert(this@HomeActivity, why, AlertLine.Alert.ERROR))
        }
        addView(Journey.paragraph(this@HomeActivity, getString(R.string.journey_window)))
        candidates.forEach { fp ->
            val name = store.get(fp)?.let { CertDisplay.name(Cert.of(it)) }
            addView(Journey.box(this@HomeActivity, listOfNotNull(name, Certify.masked(fp, offset)).joinToString("\n")).apply {
                typeface = Typeface.MONOSPACE
            }, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(8) })
        }
        val window = EditText(this@HomeActivity).apply {
            setHint(R.string.journey_window_hint)
            typeface = Typeface.MONOSPACE
            isSaveEnabled = false
            Fields.keepPrivate(this)
        }
        val wrong = AlertLine(this@HomeActivity)
        addView(window)
        addView(wrong)
        addView(Button(this@HomeActivity).apply {
            setText(R.string.journey_check)
            setOnClickListener {
                val fp = Certify.matchWindow(candidates, offset, window.text.toString())
                    ?: return@setOnClickListener wrong.say(getString(R.string.journey_window_wrong))
                chosen = fp
                credit = settings.creditOf(fp)
                step = 2
                render()
            }
        })
    }

    /** The key picked, the credit its certifications will carry, and the card's signature. */
    private fun signPage(): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        val fp = chosen!!
        addView(Journey.heading(this@HomeActivity, R.string.journey_sign))
        addView(picked(fp))
        addView(CreditView.of(this@HomeActivity, credit, editable = true) { credit = it },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(12) })
        addView(Button(this@HomeActivity).apply {
            setText(R.string.journey_sign_with_card)
            setOnClickListener { sign(fp) }
        })
    }

    /**
     * Certifies [fp]'s eid uids with the card, keeps the signed cert with its credit and publishes
     * it; a keyserver's refusal is said, and what is kept stays kept.
     */
    private fun sign(fp: String) {
        val store = store
        val settings = settings
        val eid = eid ?: return
        val mine = settings.anchor?.let { store.get(it) }
            ?: return say(getString(R.string.home_no_card), StatusLine.Tone.REFUSED)
        val credit = credit
        val certify = Certify(store, settings.keyserver())
        CardTap.run(this, getString(R.string.journey_signing), CardTap.Code.PIN, { card, pin ->
            try {
                certify.certify(eid, fp, mine, Signing.Signer { digest ->
                    // The card takes the PIN for one signature at a time.
                    card.verifyForSigning(pin.orEmpty())
                    card.signDigest(digest)
                }, credit = { settings.setCredit(it, credit) })
                null
            } catch (refused: Certify.Refused) {
                // Kept already when no keyserver took it: that is said once the card is done.
                if (refused.why == Certify.Failure.NOT_PUBLISHED) refused.message
                else throw Certify.Refused(refused.why, when (refused.why) {
                    Certify.Failure.SELF -> getString(R.string.journey_self)
                    Certify.Failure.NOT_FOUND -> getString(R.string.journey_not_found)
                    Certify.Failure.NO_MATCH -> getString(R.string.journey_no_match)
                    else -> refused.message
                })
            }
        }) { unpublished ->
            over = true
            render()
            val name = store.get(fp)?.let { CertDisplay.name(Cert.of(it)) } ?: fp
            if (unpublished == null) say(getString(R.string.journey_published, name))
            else say(getString(R.string.journey_kept, name, unpublished), StatusLine.Tone.REFUSED)
        }
    }

    /** The key picked: its name, the eid and its whole fingerprint. */
    private fun picked(fp: String): View {
        val name = store.get(fp)?.let { CertDisplay.name(Cert.of(it)) }
        return Journey.box(this, listOfNotNull(name, eid, fp.chunked(4).joinToString(" ")).joinToString("\n"))
            .apply { typeface = Typeface.MONOSPACE }
    }

    /** The journey over: what was certified, and a way to start again. */
    private fun donePage(): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        chosen?.let { addView(picked(it)) }
        addView(Button(this@HomeActivity).apply {
            setText(R.string.journey_again)
            setOnClickListener { startOver() }
        })
    }

    private fun startOver() {
        place?.forget()
        papers = null
        place = null
        typed.setText("")
        eid = null
        found = null
        chosen = null
        step = 0
        over = false
        choose(Way.TYPED)
        render()
    }
}
