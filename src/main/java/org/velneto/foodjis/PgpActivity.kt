package org.velneto.foodjis

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPSignature
import org.velneto.foodjis.openpgp.Consent
import org.velneto.foodjis.openpgp.Decrypt
import org.velneto.foodjis.openpgp.Encrypt
import org.velneto.foodjis.openpgp.Envelope
import org.velneto.foodjis.openpgp.Sign
import org.velneto.foodjis.openpgp.Verify
import org.velneto.foodjis.openpgp.Waiting
import org.velneto.foodjis.pgpid.Cert
import org.velneto.foodjis.pgpid.CertDisplay
import org.velneto.foodjis.pgpid.Signing
import org.velneto.foodjis.pgpid.Validity

/**
 * The OpenPGP tool. A text to work on — typed, pasted, opened from a file, or handed in as
 * [Intent.EXTRA_TEXT] (by ImportActivity, or another app's SEND) — what [Envelope] tells of it,
 * and what can be done with it: encrypt to certs of the store, sign with the card, decrypt with
 * the card, verify. The result is shown and can be shared; an app that started this screen for a
 * result gets it back once the user has allowed that app ([Consent]).
 */
class PgpActivity : Screen() {

    private lateinit var field: EditText
    private lateinit var told: TextView
    private lateinit var decrypt: Button
    private lateinit var verify: Button
    private lateinit var signToo: CheckBox
    private lateinit var done: LinearLayout
    private lateinit var result: TextView
    private lateinit var answered: TextView

    /** The certs that can be picked as recipients, each with its box. */
    private val recipients = mutableListOf<Pair<PGPPublicKeyRing, CheckBox>>()

    /** Where a message waits for the card's answer; Foodjis sweeps it at start. */
    private val waiting get() = Waiting(File(cacheDir, "waiting"))

    /** The apps allowed to get a result back. */
    private val consent get() = Consent(File(filesDir, "consent"))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.pgp_title)
        field = EditText(this).apply {
            hint = getString(R.string.pgp_text_hint)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 5
            gravity = Gravity.TOP or Gravity.START
            typeface = Typeface.MONOSPACE
            textSize = 14f
            Fields.keepPrivate(this)
            addTextChangedListener(Fields.watch { tell() })
        }
        told = Prose.note(this, "")
        decrypt = button(R.string.pgp_decrypt) { decrypt() }
        verify = button(R.string.pgp_verify) { verify() }
        val actions = FlowRow(this).apply {
            addView(button(R.string.pgp_open_file) {
                // The activity's own, not the row's: the answer comes back to onActivityResult.
                this@PgpActivity.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), OPEN_FILE)
            })
            addView(decrypt)
            addView(verify)
            addView(button(R.string.pgp_sign) { sign() })
        }
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(field)
            addView(told)
            addView(actions)
            addView(Prose.heading(this@PgpActivity, getString(R.string.pgp_encrypt_to)))
        }
        // The anchor is not offered: it is always among the recipients.
        val anchor = settings.anchor
        val wot = settings.wot(store)
        for (ring in store.list()) {
            if (Decrypt.encryptionKey(ring) == null) continue
            val cert = Cert.of(ring, trust = wot)
            if (cert.fingerprint.equals(anchor, ignoreCase = true)) continue
            val box = CheckBox(this).apply { text = "${CertDisplay.name(cert)}  ·  ${CertDisplay.validity(cert)}" }
            recipients += ring to box
            column.addView(box)
        }
        if (anchorRing() != null) column.addView(Prose.note(this, getString(R.string.pgp_encrypt_self)))
        signToo = CheckBox(this).apply { text = getString(R.string.pgp_sign_too) }
        column.addView(signToo)
        column.addView(FlowRow(this).apply { addView(button(R.string.pgp_encrypt) { encrypt() }) })
        result = Prose.value(this, "").apply { setTextIsSelectable(true) }
        answered = Prose.note(this, "").apply { visibility = View.GONE }
        done = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            addView(Prose.heading(this@PgpActivity, getString(R.string.pgp_result)))
            addView(result)
            addView(answered)
            addView(FlowRow(this@PgpActivity).apply {
                addView(button(R.string.pgp_share) {
                    startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, result.text.toString()), getString(R.string.pgp_share)))
                })
            })
        }
        column.addView(done)
        show(column)
        tell()
        intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.let { field.setText(it.toString()) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != OPEN_FILE) return super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data?.takeIf { resultCode == RESULT_OK } ?: return
        val bytes = runCatching { contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
        val text = bytes?.let { Envelope.asText(it) }
        if (text == null) say(getString(R.string.pgp_file_not_text), StatusLine.Tone.REFUSED)
        else field.setText(text)
    }

    private fun button(label: Int, onClick: () -> Unit) = Button(this).apply {
        text = getString(label)
        isAllCaps = false
        setOnClickListener { onClick() }
    }

    private fun anchorRing(): PGPPublicKeyRing? = settings.anchor?.let { store.get(it) }

    /** Says what the text is, as [Envelope] sees it, and offers what fits: decrypt or verify. */
    private fun tell() {
        val text = field.text.toString()
        val message = Envelope.armorIn(text)
        val outside = message?.let { Envelope.outside(it.toByteArray()) }
        val clear = Envelope.clearSignedIn(text)
        val detached = Envelope.detachedIn(text)
        val said = when {
            outside != null -> sealedTo(outside)
            message != null -> getString(
                if (Envelope.isSigned(message.toByteArray())) R.string.pgp_told_signed else R.string.pgp_told_message)
            clear != null -> getString(R.string.pgp_told_clear)
            detached != null -> getString(R.string.pgp_told_detached)
            else -> null
        }
        told.text = said
        told.visibility = if (said == null) View.GONE else View.VISIBLE
        decrypt.visibility = if (outside != null) View.VISIBLE else View.GONE
        verify.visibility = if (outside == null && (message ?: clear ?: detached) != null) View.VISIBLE else View.GONE
    }

    /** Who a message is sealed to: the held certs by name, other keys by their id. */
    private fun sealedTo(outside: Envelope.Outside): String {
        val held = store.byKeyId()
        val names = outside.keyIds.map { id ->
            held[id]?.let { CertDisplay.name(Cert.of(it)) } ?: "%016X".format(id)
        }.distinct().joinToString(", ")
        return when {
            outside.keyIds.isEmpty() -> getString(R.string.pgp_told_password)
            outside.byPassword -> getString(R.string.pgp_told_sealed_password, names)
            else -> getString(R.string.pgp_told_sealed, names)
        }
    }

    /** The text as bytes, or null (and said so) when there is none. */
    private fun source(): ByteArray? {
        val text = field.text.toString()
        if (text.isBlank()) say(getString(R.string.pgp_nothing), StatusLine.Tone.REFUSED)
        return text.takeIf { it.isNotBlank() }?.toByteArray()
    }

    /** Seals the text for the certs picked and the anchor, signed first with the card when asked. */
    private fun encrypt() {
        val data = source() ?: return
        val to = recipients.filter { it.second.isChecked }.map { it.first } +
            listOfNotNull(anchorRing()?.takeIf { Decrypt.encryptionKey(it) != null })
        if (to.isEmpty()) return say(getString(R.string.pgp_no_recipient), StatusLine.Tone.REFUSED)
        fun seal(signature: ByteArray?) {
            val out = ByteArrayOutputStream()
            Encrypt.sealed(ByteArrayInputStream(data), out, to, armored = true, signature = signature)
            shown(out.toString(Charsets.UTF_8.name()))
            say(getString(if (signature == null) R.string.pgp_encrypted else R.string.pgp_encrypted_signed))
        }
        if (signToo.isChecked) signed(data, PGPSignature.BINARY_DOCUMENT) { seal(it) } else seal(null)
    }

    /** Signs the text with the card, as a detached signature, a signed message or clear-signed text. */
    private fun sign() {
        val data = source() ?: return
        val forms = listOf(R.string.pgp_sign_detached, R.string.pgp_sign_inline, R.string.pgp_sign_clear)
        ChoiceDialog.show(this, getString(R.string.pgp_sign_how), forms.map { getText(it) }) { which ->
            // Clear-signed text is signed as text, over its canonical form.
            val clear = which == 2
            val signedData = if (clear) Sign.canonical(ByteArrayInputStream(data)) else data
            val type = if (clear) PGPSignature.CANONICAL_TEXT_DOCUMENT else PGPSignature.BINARY_DOCUMENT
            signed(signedData, type) { signature ->
                val out = ByteArrayOutputStream()
                when (which) {
                    0 -> out.write(Sign.armored(signature))
                    1 -> Sign.inline(ByteArrayInputStream(data), out, signature, armored = true)
                    else -> Sign.cleartext(signedData, out, signature)
                }
                shown(out.toString(Charsets.UTF_8.name()))
                say(getString(R.string.pgp_signed_done))
            }
        }
    }

    /** Has the card sign [data] with the anchor's key, then hands the binary signature to [then]. */
    private fun signed(data: ByteArray, type: Int, then: (ByteArray) -> Unit) {
        val anchor = anchorRing() ?: return say(getString(R.string.pgp_no_anchor), StatusLine.Tone.REFUSED)
        CardTap.run(this, getString(R.string.pgp_card_sign), CardTap.Code.PIN, { card, pin ->
            Sign.detached(ByteArrayInputStream(data), anchor, Signing.Signer { digest ->
                // The card takes the PIN for one signature at a time.
                card.verifyForSigning(pin!!)
                card.signDigest(digest)
            }, type = type)
        }, done = then)
    }

    private fun decrypt() {
        Envelope.armorIn(field.text.toString())?.let { read(it.toByteArray()) }
    }

    /** Verifies clear-signed text, a text followed by its detached signature, or a signed message. */
    private fun verify() {
        val text = field.text.toString()
        val clear = Envelope.clearSignedIn(text)
        val signature = Envelope.detachedIn(text)
        when {
            clear != null -> read(clear.toByteArray())
            // The signed text is what comes before the signature, without the line breaks between.
            signature != null -> read(
                text.substringBefore(Envelope.SIGNATURE_BEGIN).trimEnd('\r', '\n').toByteArray(),
                signature.toByteArray(),
            )
            else -> Envelope.armorIn(text)?.let { read(it.toByteArray()) }
        }
    }

    /**
     * Reads [from] with [Verify.read]: the store's certs as candidates, those certified by the web
     * of trust confirmed, the anchor's encryption key opened by the card through a [Waiting]. When
     * the card is needed it is asked, its answer kept, and the message read again; a message that
     * a password opens asks for it.
     */
    private fun read(from: ByteArray, detached: ByteArray? = null, passwords: List<String> = emptyList()) {
        val anchor = anchorRing()
        val key = anchor?.let { Decrypt.encryptionKey(it) }
        val waiting = waiting
        var ticket: String? = null
        val openers = if (anchor == null || key == null) emptyList()
        else listOf(Decrypt.opener(anchor, key, waiting) { ticket = it })
        val wot = settings.wot(store)
        val out = ByteArrayOutputStream()
        val verdict = try {
            Verify.read(
                ByteArrayInputStream(from), out, store.list(), detached,
                confirmed = { Cert.of(it, trust = wot).validity == Validity.CERTIFIED },
                openers = openers, passphrases = passwords, plain = detached != null,
            )
        } catch (trouble: Exception) {
            val asked = Decrypt.needsTheCard(trouble)
            val id = ticket
            val outside = Envelope.outside(from)
            when {
                asked != null && id != null && key != null ->
                    CardTap.run(this, getString(R.string.pgp_card_open), CardTap.Code.PIN, { card, pin ->
                        card.verify(pin!!)
                        val locked = Decrypt.unpick(asked.wrapped)
                        Decrypt.sessionKey(key, card.decipher(locked.ephemeral), locked)
                    }) { sessionKey ->
                        waiting.answer(id, sessionKey)
                        read(from, detached, passwords)
                    }
                outside?.byPassword == true -> {
                    if (passwords.isNotEmpty()) say(getString(R.string.pgp_password_wrong), StatusLine.Tone.REFUSED)
                    askPassword { read(from, detached, listOf(it)) }
                }
                else -> say(getString(if (outside != null) R.string.pgp_no_key else R.string.pgp_unreadable),
                    StatusLine.Tone.REFUSED)
            }
            return
        }
        val text = Envelope.asText(out.toByteArray())
            ?: return say(getString(R.string.pgp_not_text, out.size()), StatusLine.Tone.CALM)
        shown(text)
        when (verdict) {
            is Verify.Verdict.Signed -> say(
                getString(if (verdict.confirmed) R.string.pgp_signed_certified else R.string.pgp_signed,
                    signer(verdict), CertDisplay.date(verdict.at)),
                if (verdict.confirmed) StatusLine.Tone.DONE else StatusLine.Tone.CALM,
            )
            is Verify.Verdict.SignerUnknown ->
                say(getString(R.string.pgp_signer_unknown, "%016X".format(verdict.keyId)), StatusLine.Tone.CALM)
            Verify.Verdict.Broken -> say(getString(R.string.pgp_broken), StatusLine.Tone.REFUSED)
            Verify.Verdict.Unsigned -> say(getString(R.string.pgp_unsigned), StatusLine.Tone.CALM)
        }
    }

    /** The signer's name as the contacts show it, else its user id, else its key id. */
    private fun signer(signed: Verify.Verdict.Signed): String =
        signed.fingerprint?.let { store.get(it) }?.let { CertDisplay.name(Cert.of(it)) }
            ?: signed.primaryUserId ?: "%016X".format(signed.keyId)

    private fun askPassword(then: (String) -> Unit) {
        val password = EditText(this).apply {
            hint = getString(R.string.pgp_password)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            Fields.keepPrivate(this)
        }
        val padded = LinearLayout(this).apply {
            setPadding(dp(24), dp(8), dp(24), 0)
            addView(password, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
            ))
        }
        AlertDialog.Builder(this).setTitle(R.string.pgp_password_title).setView(padded)
            .setPositiveButton(android.R.string.ok) { _, _ -> then(password.text.toString()) }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    /** Shows a result, and offers it to the app that asked for one. */
    private fun shown(text: String) {
        result.text = text
        done.visibility = View.VISIBLE
        answered.visibility = View.GONE
        answer(text)
    }

    /** The calling app gets [text] back, once the user has allowed it. */
    private fun answer(text: String) {
        val caller = callingPackage ?: return
        if (consent.allows(caller)) return give(caller, text)
        AlertDialog.Builder(this).setTitle(R.string.pgp_consent_title)
            .setMessage(getString(R.string.pgp_consent, caller))
            .setPositiveButton(R.string.pgp_consent_allow) { _, _ ->
                consent.allow(caller)
                give(caller, text)
            }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    private fun give(caller: String, text: String) {
        setResult(RESULT_OK, Intent().putExtra(Intent.EXTRA_TEXT, text))
        answered.text = getString(R.string.pgp_answered, caller)
        answered.visibility = View.VISIBLE
    }

    companion object {
        private const val OPEN_FILE = 1
    }
}
