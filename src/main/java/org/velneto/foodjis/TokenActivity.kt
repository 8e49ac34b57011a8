/*
 * Reads OpenPGP cards, changes and unblocks their codes, writes a secret key onto a blank or
 * agreed-to-overwrite card, and prints or scans the secret's sheets. Each card step goes through
 * CardTap.run as three parts: work done on the card, a failure handler (mostly refused), and a
 * success handler on the screen. Secret bytes from the SECRET extra, from the document picker or
 * from scanned sheets all go to take, which fills the held column and offers writing and printing.
 * The one live QrCamera is kept in scanner and follows the activity's resume, pause and destroy.
 */
package org.velneto.foodjis

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import java.io.File
import java.time.LocalDate
import java.util.Locale
import org.velneto.foodjis.card.OpenPgpCard
import org.velneto.foodjis.pgpid.CardSecret
import org.velneto.foodjis.pgpid.PinCache
import org.velneto.foodjis.pgpid.SecretSheets
import org.velneto.foodjis.pgpid.ToToken
import org.velneto.foodjis.pgpid.TokenCache
import org.velneto.foodjis.pgpid.TokenCheck
import org.velneto.foodjis.pgpid.TokenDisplay

/**
 * The card screen: reads a presented card and says what it is, changes and unblocks its codes,
 * writes a secret key onto a card, prints the secret's sheets and gets a secret back from them.
 *
 * A secret key comes as the extra [SECRET] (handed on by ImportActivity), from a file opened
 * here, or from its scanned sheets.
 */
class TokenActivity : Screen() {

    /**
     * A fresh TokenCache over filesDir/tokens on every use; only remember reads it.
     */
    private val tokens get() = TokenCache(File(filesDir, "tokens"))

    /** What the last card read showed. */
    private val found by lazy { column() }

    /** The secret key at hand and what can be done with it. */
    private val held by lazy { column() }

    /** The scanner, while sheets are scanned. */
    private val scanning by lazy { column() }

    /**
     * Set only while sheets are scanned; stopScanning releases it and sets it back to null, so the
     * lifecycle calls below do nothing otherwise.
     */
    private var scanner: QrCamera? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.token_title)
        show(column().apply {
            addView(row(button(R.string.token_read) { read() }))
            addView(found)
            addView(row(
                button(R.string.token_change_pin) { changePin() },
                button(R.string.token_unblock_pin) { unblockPin() },
                button(R.string.token_change_admin) { changeAdmin() },
            ))
            addView(row(button(R.string.token_open_secret) { open() }, button(R.string.token_restore) { restore() }))
            addView(held)
            addView(scanning)
        })
        // Taken after show, so the held column is already in the layout when take fills it.
        intent.getByteArrayExtra(SECRET)?.let(::take)
    }

    override fun onResume() {
        super.onResume()
        // Restarts a scan that onPause stopped.
        scanner?.start()
    }

    override fun onPause() {
        // The camera is stopped before the activity gives up the foreground.
        scanner?.stop()
        super.onPause()
    }

    override fun onDestroy() {
        // Frees the camera if the screen goes while a scan is still open.
        scanner?.release()
        super.onDestroy()
    }

    // — reading —

    /** What one tap reads off a card: its data objects, its id and the tries its codes have left. */
    private class Read(val card: TokenCheck.Card, val id: String, val retries: OpenPgpCard.Retries?)

    /**
     * No code is asked for reading. Each optional data object is read inside runCatching, so a
     * card that lacks one gives null for it instead of failing the tap. The application identifier
     * is not wrapped, so a failure there goes to refused. Text objects are decoded with
     * String(bytes), which is UTF-8 on Android.
     */
    private fun read() = CardTap.run(this, getString(R.string.token_reading), CardTap.Code.NONE, { card, _ ->
        fun text(tag: Int) = runCatching { String(card.readDataObject(tag)) }.getOrNull()
        Read(
            TokenCheck.Card(
                card.applicationIdentifier(),
                text(OpenPgpCard.CERTIFICATE_URL),
                text(OpenPgpCard.CARDHOLDER_NAME),
                text(OpenPgpCard.LOGIN_DATA),
                runCatching { card.fingerprints() }.getOrNull(),
                runCatching { card.cardholderCertificate() }.getOrNull(),
            ),
            CardTap.idOf(card),
            runCatching { card.retries() }.getOrNull(),
        )
    }, ::refused) { read ->
        // The certificate is sought on the keyservers, away from the main thread.
        val check = TokenCheck(store, settings.keyserver())
        // The check and remember both run on this worker thread. The token is remembered only when
        // the check succeeds, and the views are touched only back on the UI thread.
        Thread {
            val result = runCatching { check.check(read.card) }
            result.onSuccess { remember(read, it) }
            runOnUiThread {
                // A failed check shows its message, or the exception's text when it has none.
                result.fold({ shown(read, it) }, { say(it.message ?: it.toString(), StatusLine.Tone.REFUSED) })
            }
        }.start()
    }

    /** Remembers the token read, with its authentication key. */
    private fun remember(read: Read, result: TokenCheck.Result) = tokens.remember(TokenCache.Token(
        id = read.card.aid?.hex.orEmpty(),
        fingerprint = result.fingerprint,
        card = read.id,
        eid = result[TokenCheck.Field.ID],
        email = result[TokenCheck.Field.EMAIL],
        seen = System.currentTimeMillis(),
        authentication = read.card.fingerprints?.authentication,
    ))

    private fun shown(read: Read, result: TokenCheck.Result) {
        // The anchor setting is written only when meeting this fingerprint changes it.
        val anchor = TokenCache.anchorAfterMeeting(settings.anchor, result.fingerprint)
        if (anchor != settings.anchor) settings.anchor = anchor
        val verdict = TokenDisplay.verdict(result)
        found.removeAllViews()
        found.addView(Prose.heading(this, verdict))
        TokenDisplay.label(result)?.let { found.addView(Prose.note(this, it)) }
        for ((label, value) in TokenDisplay.card(result)) {
            found.addView(Prose.note(this, label))
            found.addView(Prose.value(this, value))
        }
        // Tries are shown only when the card gave them, in the order PIN, reset code, admin PIN.
        read.retries?.let { found.addView(Prose.note(this, getString(R.string.token_tries, it.pin, it.resetCode, it.adminPin))) }
        // A card that is a PGP id reads as done. Any other card read still calms rather than
        // refuses.
        say(verdict, if (result.isPgpId) StatusLine.Tone.DONE else StatusLine.Tone.CALM)
    }

    // — codes —

    private fun changePin() = askCode(R.string.token_new_pin) { new ->
        CardTap.run(this, getString(R.string.token_changing), CardTap.Code.PIN,
            { card, pin -> card.changePin(pin!!, new) }, ::refused) {
            // The PIN held is the old one now.
            PinCache.forget()
            say(getString(R.string.token_pin_changed))
        }
    }

    /**
     * The admin code, not the PIN, lets the card set a new PIN. A cached PIN is forgotten, as it
     * is after a change.
     */
    private fun unblockPin() = askCode(R.string.token_new_pin) { new ->
        CardTap.run(this, getString(R.string.token_changing), CardTap.Code.ADMIN,
            { card, admin -> card.unblockPin(admin!!, new) }, ::refused) {
            PinCache.forget()
            say(getString(R.string.token_pin_unblocked))
        }
    }

    /**
     * The current admin code is asked through CardTap.Code.ADMIN, and the new one from the dialog
     * replaces it.
     */
    private fun changeAdmin() = askCode(R.string.token_new_admin) { new ->
        CardTap.run(this, getString(R.string.token_changing), CardTap.Code.ADMIN,
            { card, admin -> card.changeAdminPin(admin!!, new) }, ::refused) {
            say(getString(R.string.token_admin_changed))
        }
    }

    /** Asks for a new code. */
    private fun askCode(title: Int, then: (String) -> Unit) {
        // Digits only, masked, and kept private by Fields.keepPrivate.
        val code = field(title, InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD)
        // The text is read when OK is pressed. An empty entry is passed on as is.
        ask(title, code) { then(code.text.toString()) }
    }

    /** Says what the card refused; a step given up says nothing. */
    private fun refused(trouble: Exception) {
        // A step given up comes as InterruptedException and leaves the status line as it was.
        if (trouble !is InterruptedException) say(trouble.message ?: trouble.toString(), StatusLine.Tone.REFUSED)
    }

    // — the secret key —

    private fun open() = startActivityForResult(
        Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), OPEN_SECRET)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or another request code returns without a word.
        val uri = data?.data?.takeIf { requestCode == OPEN_SECRET && resultCode == RESULT_OK } ?: return
        // A stream that fails to open or read says the file is not a secret. Bytes that are read
        // but not a secret get the same message from take.
        runCatching { contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()?.let(::take)
            ?: say(getString(R.string.token_not_secret), StatusLine.Tone.REFUSED)
    }

    /** Takes a secret key at hand, and offers to write it onto a card or print its sheets. */
    private fun take(bytes: ByteArray) {
        // CardSecret.read gives null for bytes that are not a secret key, and take then stops
        // here.
        val secret = CardSecret.read(bytes) ?: return say(getString(R.string.token_not_secret), StatusLine.Tone.REFUSED)
        held.removeAllViews()
        held.addView(Prose.heading(this, getString(R.string.token_secret)))
        // Only the user IDs SecretPrint.shown keeps are listed. The same selection goes on the
        // printed sheets.
        for (uid in SecretPrint.shown(secret.certificate.publicKey.userIDs.asSequence().toList()))
            held.addView(Prose.note(this, uid))
        held.addView(Prose.value(this, secret.fingerprint))
        // Both buttons hold this secret. A later take clears them and puts new ones in their
        // place.
        held.addView(row(button(R.string.token_write) { provision(secret) }, button(R.string.token_print) { sheets(secret) }))
        say(getString(R.string.token_secret_at_hand, secret.fingerprint))
    }

    /** Unlocks the secret's keys, with its passphrase when it has one, and writes them onto a card. */
    private fun provision(secret: CardSecret) {
        // An unprotected secret skips the passphrase dialog and goes on with null.
        if (!secret.isProtected()) return unlocked(secret, null)
        val passphrase = field(R.string.token_passphrase, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        ask(R.string.token_passphrase, passphrase) { unlocked(secret, passphrase.text.toString().toCharArray()) }
    }

    private fun unlocked(secret: CardSecret, passphrase: CharArray?) {
        // The passphrase characters are overwritten with spaces in finally, whether unlocking
        // works or throws.
        val slots = try {
            secret.slots(passphrase)
        } catch (e: Exception) {
            return say(getString(R.string.token_locked, e.message ?: e.toString()), StatusLine.Tone.REFUSED)
        } finally {
            passphrase?.fill(' ')
        }
        write(secret, slots, overwrite = false)
    }

    /** What writing came to: a card not blank, left as it was, or the new codes and the certificate's fate. */
    private class Written(val occupied: ToToken.Found?, val codes: ToToken.Codes?, val stored: ToToken.Stored?)

    /** Writes [slots] onto the card, asking first before writing over a card that is not blank. */
    private fun write(secret: CardSecret, slots: List<CardSecret.Slot>, overwrite: Boolean) {
        /**
         * The slots are wiped once on each way out: on failure, on a declined or cancelled
         * overwrite, and after a finished write. An accepted overwrite keeps them for the second
         * write, which wipes them in turn.
         */
        val wipe = { slots.forEach(CardSecret.Slot::wipe) }
        val certificate = secret.certificate.encoded
        CardTap.run(this, getString(R.string.token_writing), CardTap.Code.NONE, { card, _ ->
            val token = ToToken(card)
            // Inspects the card before writing. A card that is not blank and not yet agreed to
            // comes back with only occupied set, untouched.
            val found = token.inspect()
            // Keys, eid (or ""), certificate URL, language and, with an email, the cardholder name
            // are written, then the certificate in the same tap.
            if (!found.blank && !overwrite) Written(found, null, null)
            else Written(null, token.write(slots, secret.eid.orEmpty(), ToToken.certificateUrl(secret.fingerprint),
                ToToken.language(Locale.getDefault().language), secret.email?.let(ToToken::cardholderName)),
                token.writeCertificate(certificate))
        }, { trouble ->
            wipe()
            // ToToken.Failed names the stage where writing stopped, and stage() turns it into
            // words.
            if (trouble is ToToken.Failed) say(getString(R.string.token_failed, stage(trouble.stage),
                trouble.message ?: trouble.toString()), StatusLine.Tone.REFUSED)
            else refused(trouble)
        }) { written ->
            val occupied = written.occupied
            // Names the card found from whichever of label, holder and login it has. For example,
            // label "A" and login "b" make "A · b".
            if (occupied != null) AlertDialog.Builder(this)
                .setMessage(getString(R.string.token_overwrite,
                    listOfNotNull(occupied.label, occupied.holder, occupied.login).joinToString(" · ")))
                .setPositiveButton(R.string.token_write) { _, _ -> write(secret, slots, overwrite = true) }
                .setNegativeButton(android.R.string.cancel) { _, _ -> wipe() }
                .setOnCancelListener { wipe() }
                .show()
            else {
                // The slots are wiped before the codes are shown.
                wipe()
                // The new codes are shown this once.
                AlertDialog.Builder(this).setTitle(R.string.token_codes_title)
                    .setMessage(getString(R.string.token_codes, written.codes!!.pin, written.codes.admin))
                    .setCancelable(false).setPositiveButton(android.R.string.ok, null).show()
                // The written certificate also goes into the local store. A failure there is
                // dropped, as the card write already succeeded.
                runCatching { store.importCert(certificate) }
                // Says whether the certificate fit on the card, had no room (with its size in
                // bytes), or was refused. A null outcome says nothing.
                when (val stored = written.stored) {
                    is ToToken.Stored.Written -> say(getString(R.string.token_written))
                    is ToToken.Stored.NoRoom ->
                        say(getString(R.string.token_written_no_room, stored.bytes), StatusLine.Tone.CALM)
                    is ToToken.Stored.Refused -> say(getString(R.string.token_written_refused,
                        stored.because.message ?: stored.because.toString()), StatusLine.Tone.CALM)
                    null -> {}
                }
            }
        }
    }

    /**
     * Labels for the failure message, one per stage.
     */
    private fun stage(stage: ToToken.Stage) = getString(when (stage) {
        ToToken.Stage.RESET -> R.string.token_stage_reset
        ToToken.Stage.CONFIGURE -> R.string.token_stage_configure
        ToToken.Stage.ATTRIBUTES -> R.string.token_stage_attributes
        ToToken.Stage.KEYS -> R.string.token_stage_keys
        ToToken.Stage.CODES -> R.string.token_stage_codes
    })

    // — sheets —

    /** Asks how many sheets and how many of them are needed, then prints them. */
    private fun sheets(secret: CardSecret) {
        // Offers SecretSheets.SHARED sheets unless the user changes it.
        val count = field(R.string.token_sheets_count, InputType.TYPE_CLASS_NUMBER, SecretSheets.SHARED.toString())
        // 3 needed is what SecretSheets.fragments takes when not told.
        val needed = field(R.string.token_sheets_needed, InputType.TYPE_CLASS_NUMBER, "3")
        ask(R.string.token_print, Prose.note(this, getString(R.string.token_sheets_count)), count,
            Prose.note(this, getString(R.string.token_sheets_needed)), needed) {
            // Input that is not a number becomes 0, left for SecretSheets.fragments to judge. Its
            // IllegalArgumentException shows the bad-input message.
            val splits = count.text.toString().toIntOrNull() ?: 0
            val threshold = needed.text.toString().toIntOrNull() ?: 0
            val fragments = try {
                SecretSheets.fragments(secret.ring.encoded, splits, threshold)
            } catch (e: SecretSheets.TooLarge) {
                // TooLarge carries the size one sheet would need and the most a sheet holds.
                return@ask say(getString(R.string.token_sheets_too_large, e.perSheet, e.most), StatusLine.Tone.REFUSED)
            } catch (_: IllegalArgumentException) {
                return@ask say(getString(R.string.token_sheets_bad), StatusLine.Tone.REFUSED)
            }
            // The count printed as needed is never more than the sheets. With 5 sheets and 3
            // needed the sheets say 3; if fragments accepts 7 needed of 5, they say 5.
            print(secret, fragments, minOf(threshold, splits))
        }
    }

    /** One sheet per fragment, through the print service. */
    private fun print(secret: CardSecret, fragments: List<String>, needed: Int) {
        val uids = SecretPrint.shown(secret.certificate.publicKey.userIDs.asSequence().toList())
        // The version is "" when the package has no version name.
        val version = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
        // The ISO form, such as 2000-01-31.
        val date = LocalDate.now().toString()
        // Sheets count from 1: the third of five carries 3 and 5. An empty phone value is passed
        // as null, and each sheet gets its own correction code.
        val sheets = fragments.mapIndexed { i, code ->
            SecretPrint.Sheet(i + 1, fragments.size, needed, getString(R.string.app_name), version,
                SecretPrint.phone().ifEmpty { null }, date, uids, secret.fingerprint, code, SecretSheets.correction(code))
        }
        (getSystemService(PRINT_SERVICE) as PrintManager).print(getString(R.string.token_sheets_job),
            SecretPrint(this, sheets) { say(getString(R.string.token_sheets_printed)) },
            PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build())
    }

    /** Scans sheets until they give the secret back. */
    private fun restore() {
        // Without the camera permission, restore only asks for it. onRequestPermissionsResult
        // calls restore again once it is granted.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            return requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST)
        // Any earlier scan is closed first, so a second restore starts clean.
        stopScanning()
        val collector = SecretSheets.Collector()
        val camera = QrCamera(this) { scanned(collector, it.text) }
        // A camera that is not available is released at once and never becomes the scanner.
        if (!camera.available) {
            camera.release()
            return say(getString(R.string.token_no_camera), StatusLine.Tone.REFUSED)
        }
        // The camera is kept before it starts, so pause and destroy reach it.
        scanner = camera
        scanning.addView(camera)
        scanning.addView(row(button(android.R.string.cancel) { stopScanning() }))
        camera.start()
        say(getString(R.string.token_scan), StatusLine.Tone.ASK)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only one permission is asked, so only the first result is checked.
        if (requestCode == CAMERA_REQUEST && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) restore()
    }

    private fun scanned(collector: SecretSheets.Collector, text: String) {
        val taken = try {
            // A code the collector cannot take throws and is reported as foreign. The scan goes
            // on.
            collector.take(text)
        } catch (_: Exception) {
            return say(getString(R.string.token_scan_foreign), StatusLine.Tone.REFUSED)
        }
        // Anything other than a new sheet, such as one already scanned, changes nothing.
        if (taken != SecretSheets.Taken.NEW) return
        // Shows sheets got, sheets needed (0 until the collector knows) and the missing numbers,
        // comma-separated.
        if (!collector.complete) return say(getString(R.string.token_scan_progress, collector.got,
            collector.needed ?: 0, collector.missing().joinToString(", ")), StatusLine.Tone.ASK)
        val secret = try {
            collector.assemble()
        } catch (e: SecretSheets.Unreadable) {
            // An unreadable set is cleared so the sheets can be scanned again. The camera keeps
            // running.
            collector.clear()
            return say(getString(if (e.why == SecretSheets.Why.VERSION) R.string.token_scan_version
                else R.string.token_scan_unfit), StatusLine.Tone.REFUSED)
        }
        stopScanning()
        take(secret)
        // The assembled bytes are zeroed after take has parsed them.
        secret.fill(0)
    }

    private fun stopScanning() {
        scanner?.release()
        scanner = null
        scanning.removeAllViews()
    }

    // — views —

    private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

    /**
     * FlowRow lets the buttons wrap onto further lines.
     */
    private fun row(vararg buttons: Button) = FlowRow(this).apply { buttons.forEach(::addView) }

    private fun button(label: Int, onClick: () -> Unit) = Button(this).apply {
        text = getString(label)
        isAllCaps = false
        setOnClickListener { onClick() }
    }

    private fun field(hint: Int, type: Int, value: String = "") = EditText(this).apply {
        this.hint = getString(hint)
        inputType = type
        setText(value)
        Fields.keepPrivate(this)
    }

    /** A dialog of [views] under [title]; OK runs [then]. */
    private fun ask(title: Int, vararg views: View, then: () -> Unit) {
        // The dialog's views sit in one padded column with no bottom padding.
        val column = column().apply {
            setPadding(dp(24), dp(8), dp(24), 0)
            views.forEach(::addView)
        }
        AlertDialog.Builder(this).setTitle(title).setView(column)
            .setPositiveButton(android.R.string.ok) { _, _ -> then() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    companion object {
        /** The extra carrying a secret key's bytes. */
        const val SECRET = "secret"

        /**
         * The two request codes tell the picker result from the camera permission result.
         */
        private const val OPEN_SECRET = 41
        private const val CAMERA_REQUEST = 42
    }
}
