package org.velneto.foodjis

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Calendar
import java.util.GregorianCalendar
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.velneto.foodjis.pgpid.Avatar
import org.velneto.foodjis.pgpid.Cert
import org.velneto.foodjis.pgpid.CertDisplay
import org.velneto.foodjis.pgpid.CertDisplay.Act
import org.velneto.foodjis.pgpid.CertEdit
import org.velneto.foodjis.pgpid.CertSigs
import org.velneto.foodjis.pgpid.Certify
import org.velneto.foodjis.pgpid.Eid
import org.velneto.foodjis.pgpid.Property
import org.velneto.foodjis.pgpid.Signing
import org.velneto.foodjis.pgpid.Validity
import org.velneto.foodjis.pgpid.VCard

/**
 * The fiche of one cert (extra `fingerprint`): its portrait, its rows in a [FicheView], the
 * credit given to its certifications, and what can be done with it: share it, open its links and
 * its certifiers, withdraw a certification the anchor made, delete it. The anchor's own is edited
 * with the card.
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
            CertDisplay.certifications(CertSigs.of(ring, store)) { anchor != null && it.fingerprint.equals(anchor, ignoreCase = true) }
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
            if (own) {
                addView(Buttons.compact(this@CertActivity, getString(R.string.edit_portrait)) { pickPortrait() })
                // One identity carried, but not yet in a uid of its own.
                if (c.standingUserIds.mapNotNull(Eid::of).toSet().size == 1 &&
                    c.standingUserIds.none { it.startsWith("UID:urn:eid:") })
                    addView(Buttons.compact(this@CertActivity, getString(R.string.edit_migrate)) {
                        edit { mine, signer -> CertEdit.migrate(mine, signer) }
                    })
                if (c.revoked == null)
                    addView(Buttons.compact(this@CertActivity, getString(R.string.edit_revoke_key)) { revokeKey() })
            }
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
            // The anchor's own fiche, edited with the card.
            Act.EDIT -> rewrite(action.target)
            Act.ADD -> add()
            Act.REVOKE -> action.target?.let { uid -> edit { mine, signer -> CertEdit.revokeUserIds(mine, uid, signer) } }
            Act.EXPIRE -> expiry(c)
            Act.PRIMARY -> action.target?.let { uid -> edit { mine, signer -> CertEdit.setPrimaryUserId(mine, uid, signer) } }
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
    private fun uncertify(c: Cert, ring: PGPPublicKeyRing) =
        withCard(getString(R.string.fiche_uncertify_body, CertDisplay.name(c)), R.string.fiche_uncertified,
            R.string.fiche_uncertified_kept) { certify, mine, signer -> certify.withdraw(ring, mine, signer) }

    /**
     * Changes the anchor's own cert with the card: [change] gets the cert as the store holds it
     * and the card as its signer. The changed cert is kept, shown and published.
     */
    private fun edit(change: (PGPPublicKeyRing, Signing.Signer) -> PGPPublicKeyRing) =
        withCard(getString(R.string.edit_body), R.string.edit_published, R.string.edit_kept) { _, mine, signer ->
            change(mine, signer)
        }

    /**
     * Signs with the card, the anchor's cert as the signer's: what [change] gives is kept, shown
     * and published, and [published] or [kept] (naming who refused it) is said.
     */
    private fun withCard(
        body: String,
        published: Int,
        kept: Int,
        change: (Certify, PGPPublicKeyRing, Signing.Signer) -> PGPPublicKeyRing,
    ) {
        val store = store
        val mine = settings.anchor?.let { store.get(it) }
            ?: return say(getString(R.string.fiche_no_anchor), StatusLine.Tone.REFUSED)
        val certify = Certify(store, settings.keyserver())
        CardTap.run(this, body, CardTap.Code.PIN, { card, pin ->
            // The PIN is given again before each signature: a card may take it for one only.
            change(certify, mine, Signing.Signer { digest ->
                card.verifyForSigning(pin.orEmpty())
                card.signDigest(digest)
            })
        }) { changed ->
            certify.keep(changed)
            render()
            Thread {
                val refused = runCatching { certify.publish(changed) }.exceptionOrNull()
                runOnUiThread {
                    if (refused == null) say(getString(published))
                    else say(getString(kept, refused.message.orEmpty()), StatusLine.Tone.REFUSED)
                }
            }.start()
        }
    }

    /** Asks for a detail's value, under its kind's name, with [shown] to start from. */
    private fun ask(kind: Property.Kind, shown: String, then: (String) -> Unit) {
        val field = EditText(this).apply {
            hint = getString(labelOf(kind))
            setText(shown)
        }
        AlertDialog.Builder(this)
            .setTitle(labelOf(kind))
            .setView(field)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                field.text.toString().trim().takeIf { it.isNotEmpty() }?.let(then)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Writes the name, or a note, anew in place of [uid] (the name's, null when there is none). */
    private fun rewrite(uid: String?) {
        val kind = uid?.let(Property.Kind::ofUid) ?: Property.Kind.NAME
        ask(kind, uid?.let { VCard.unescape(it.substringAfter(':').trim()) }.orEmpty()) { value ->
            edit { mine, signer -> CertEdit.replaceUserId(mine, uid, kind.uidFor(value), signer) }
        }
    }

    /** Adds a detail of a kind picked first; an address goes through [CertEdit.addEmail]. */
    private fun add() {
        val kinds = Property.Kind.entries - Property.Kind.NAME
        ChoiceDialog.show(this, getString(R.string.fiche_add), kinds.map { getString(labelOf(it)) }) { i ->
            val kind = kinds[i]
            ask(kind, "") { value ->
                edit { mine, signer ->
                    if (kind == Property.Kind.EMAIL) CertEdit.addEmail(mine, value, signer)
                    else CertEdit.addUserId(mine, kind.uidFor(value), signer)
                }
            }
        }
    }

    private fun labelOf(kind: Property.Kind) = when (kind) {
        Property.Kind.NAME -> R.string.edit_kind_name
        Property.Kind.EMAIL -> R.string.edit_kind_email
        Property.Kind.PHONE -> R.string.edit_kind_phone
        Property.Kind.ADDRESS -> R.string.edit_kind_address
        Property.Kind.URL -> R.string.edit_kind_url
        Property.Kind.GEO -> R.string.edit_kind_geo
        Property.Kind.LANG -> R.string.edit_kind_lang
        Property.Kind.NOTE -> R.string.edit_kind_note
    }

    /** Moves the key's end date: to the end of a day chosen, or to none. */
    private fun expiry(c: Cert) {
        val fields = DateFields(this) {}.apply { setPadding(dp(24), dp(8), dp(24), 0) }
        c.expires?.let { Calendar.getInstance().apply { time = it } }?.let {
            fields.set(it.get(Calendar.YEAR), it.get(Calendar.MONTH) + 1, it.get(Calendar.DAY_OF_MONTH))
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.edit_expiry)
            .setView(fields)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val (year, month, day) = fields.value()
                    ?: return@setPositiveButton say(getString(R.string.edit_date_incomplete), StatusLine.Tone.REFUSED)
                val at = GregorianCalendar(year, month - 1, day, 23, 59, 59).time
                edit { mine, signer -> CertEdit.setExpiry(mine, at, signer) }
            }
            .setNeutralButton(R.string.edit_no_end) { _, _ ->
                edit { mine, signer -> CertEdit.setExpiry(mine, null, signer) }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Asks the system for a picture, which [onActivityResult] makes the portrait. */
    private fun pickPortrait() = try {
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PORTRAIT)
    } catch (_: ActivityNotFoundException) {
        say(getString(R.string.edit_no_picker), StatusLine.Tone.REFUSED)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val picked = data?.data?.takeIf { requestCode == PORTRAIT && resultCode == RESULT_OK } ?: return
        val jpeg = runCatching { Portrait.jpegFrom(this, picked) }.getOrNull()
            ?: return say(getString(R.string.edit_portrait_unread), StatusLine.Tone.REFUSED)
        edit { mine, signer -> CertEdit.replaceImage(mine, jpeg, signer) }
    }

    /** Revokes the whole key, asked twice: why, then whether for good. */
    private fun revokeKey() {
        val reasons = CertEdit.Reason.entries
        val labels = reasons.map {
            getString(when (it) {
                CertEdit.Reason.COMPROMISED -> R.string.edit_reason_compromised
                CertEdit.Reason.RETIRED -> R.string.edit_reason_retired
                CertEdit.Reason.SUPERSEDED -> R.string.edit_reason_superseded
            })
        }
        ChoiceDialog.show(this, getString(R.string.edit_revoke_why), labels) { i ->
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.edit_revoke_key_ask, labels[i]))
                .setPositiveButton(R.string.edit_revoke_key) { _, _ ->
                    edit { mine, signer -> CertEdit.revokeKey(mine, reasons[i], signer) }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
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

    private companion object {
        /** The request for a picture to make the portrait. */
        const val PORTRAIT = 1
    }
}
