package org.velneto.foodjis

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.velneto.foodjis.pgpid.Avatar
import org.velneto.foodjis.pgpid.Cert
import org.velneto.foodjis.pgpid.CertDisplay
import org.velneto.foodjis.pgpid.CertDisplay.Act
import org.velneto.foodjis.pgpid.CertSigs
import org.velneto.foodjis.pgpid.Certify
import org.velneto.foodjis.pgpid.Signing
import org.velneto.foodjis.pgpid.Validity

/**
 * The fiche of one cert (extra `fingerprint`): its portrait, its rows in a [FicheView], the
 * credit given to its certifications, and what can be done with it: share it, open its links and
 * its certifiers, withdraw a certification the anchor made, delete it.
 */
class CertActivity : Screen() {

    /** The rows of the fiche. */
    val fiche by lazy { FicheView(this) }

    /** Everything under the status line, laid out again after each change. */
    private val page by lazy { LinearLayout(this).apply { orientation = LinearLayout.VERTICAL } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        show(page)
        render()
    }

    /** Lays the fiche out from what the store holds now. */
    private fun render() {
        page.removeAllViews()
        val store = store
        val wanted = intent.getStringExtra("fingerprint").orEmpty()
        val ring = store.get(wanted) ?: store.findByKey(wanted)
            ?: return page.addView(Prose.note(this, getString(R.string.cert_not_fetched)))
        val settings = settings
        val anchor = settings.anchor
        val c = Cert.of(ring, trust = settings.wot(store))
        // Only the anchor's own fiche carries the actions that edit it.
        val own = c.fingerprint.equals(anchor, ignoreCase = true)
        title = CertDisplay.name(c)
        Avatar.of(ring)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.let { portrait ->
            page.addView(ImageView(this).apply {
                setImageBitmap(portrait)
                adjustViewBounds = true
                maxHeight = dp(160)
            })
        }
        page.addView(Prose.heading(this, CertDisplay.title(c)))
        page.addView(TextView(this).apply {
            text = CertDisplay.subtitle(c)
            setTextColor(getColor(CertDisplay.verdictForeground(c)))
            setPadding(dp(8), dp(2), dp(8), dp(2))
            background = GradientDrawable().apply {
                cornerRadius = resources.getDimension(R.dimen.radius_selector)
                setColor(getColor(CertDisplay.verdictBackground(c)))
            }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        val rows = CertDisplay.head(c, actions = own, lent = settings.autoExpire) +
            CertDisplay.nameRow(c, actions = own) +
            CertDisplay.details(c, actions = own) +
            CertDisplay.certifications(CertSigs.of(ring, store)) { it.fingerprint.equals(anchor, ignoreCase = true) }
        fiche.show(rows) { row, part -> tapped(c, ring, row, part) }
        page.addView(fiche)
        page.addView(CreditView.of(this, settings.creditOf(c.fingerprint), c.validity == Validity.CERTIFIED) { credit ->
            settings.setCredit(c.fingerprint, credit)
            say(getString(R.string.fiche_credit_set, getString(CreditView.labelOf(credit))))
        })
        page.addView(FlowRow(this).apply {
            addView(Buttons.compact(this@CertActivity, getString(R.string.fiche_share)) {
                ShareCert.ask(this@CertActivity, CertDisplay.name(c), c, ring)
            })
            addView(Buttons.compact(this@CertActivity, getString(R.string.fiche_delete)) { delete(c) })
        })
    }

    /** What a tap on a row asks for. */
    private fun tapped(c: Cert, ring: PGPPublicKeyRing, row: CertDisplay.Row, part: FicheView.Part) {
        when (part) {
            FicheView.Part.LINK -> row.link?.let { open(c, it) }
            // A certifier's cert, fetched when the store lacks it; the cert's own is already shown.
            FicheView.Part.OPENS -> row.opens?.takeIf { !it.equals(c.fingerprint, ignoreCase = true) }
                ?.let { OpenCert.from(this, it) }
            FicheView.Part.ACTION -> row.action?.let { act(c, ring, it) }
            FicheView.Part.GLYPH -> row.glyphAction?.let { act(c, ring, it) }
        }
    }

    private fun act(c: Cert, ring: PGPPublicKeyRing, action: CertDisplay.Action) {
        when (action.act) {
            Act.UNCERTIFY -> uncertify(c, ring)
            // The anchor's own fiche: editing it with the card (issue 7) is dispatched here.
            Act.EDIT, Act.ADD, Act.REVOKE, Act.EXPIRE, Act.PRIMARY -> Unit
            null -> Unit
        }
    }

    /** Opens a detail's link: an address asks whether to write or to add the contact. */
    private fun open(c: Cert, link: String) {
        if (link.startsWith("mailto:")) {
            ShareCert.mail(this, c, link.removePrefix("mailto:")) { go(Intent(Intent.ACTION_SENDTO, Uri.parse(link))) }
        } else go(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    private fun go(intent: Intent) = try {
        startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        say(getString(R.string.fiche_no_app, intent.data.toString()), StatusLine.Tone.REFUSED)
    }

    /**
     * Withdraws the anchor's certification of [ring] with the card, keeps the withdrawn cert and
     * publishes it.
     */
    private fun uncertify(c: Cert, ring: PGPPublicKeyRing) {
        val store = store
        val mine = settings.anchor?.let { store.get(it) }
            ?: return say(getString(R.string.fiche_no_anchor), StatusLine.Tone.REFUSED)
        val certify = Certify(store, settings.keyserver())
        CardTap.run(this, getString(R.string.fiche_uncertify_body, CertDisplay.name(c)), CardTap.Code.PIN, { card, pin ->
            // The PIN is given again before each signature: a card may take it for one only.
            certify.withdraw(ring, mine, Signing.Signer { digest ->
                card.verifyForSigning(pin.orEmpty())
                card.signDigest(digest)
            })
        }) { withdrawn ->
            certify.keep(withdrawn)
            render()
            Thread {
                val refused = runCatching { certify.publish(withdrawn) }.exceptionOrNull()
                runOnUiThread {
                    if (refused == null) say(getString(R.string.fiche_uncertified))
                    else say(getString(R.string.fiche_uncertified_kept, refused.message.orEmpty()), StatusLine.Tone.REFUSED)
                }
            }.start()
        }
    }

    /** Deletes the cert from the store, once asked, and leaves its fiche. */
    private fun delete(c: Cert) {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.fiche_delete_ask, CertDisplay.name(c)))
            .setPositiveButton(R.string.fiche_delete) { _, _ ->
                store.delete(c.fingerprint)
                finish()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
