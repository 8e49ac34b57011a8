/*
 * Tests the PGP screen end to end, with a real card-backed anchor and messages built by
 * PGPainless. It covers opening messages sealed to the anchor or to a password, and verifying
 * tampered text or text from an unknown signer. It also covers encrypting to another held cert,
 * the three signature forms, and a calling app that must be allowed once. Before each test the
 * anchor is put on a card and Bob's public cert is imported into the certs store. After each test
 * the card and the cached PIN are cleared, so nothing carries over. Every test starts the screen
 * through `open`, which puts the given text in `EXTRA_TEXT`. Every test acts through `click`,
 * which idles the main looper so that posted work has run before the next assertion.
 */
package org.velneto.foodjis

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Date
import org.bouncycastle.openpgp.PGPSecretKeyRing
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.pgpainless.PGPainless
import org.pgpainless.algorithm.DocumentSignatureType
import org.pgpainless.decryption_verification.ConsumerOptions
import org.pgpainless.encryption_signing.EncryptionOptions
import org.pgpainless.encryption_signing.ProducerOptions
import org.pgpainless.encryption_signing.SigningOptions
import org.pgpainless.key.protection.SecretKeyRingProtector
import org.pgpainless.util.Passphrase
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.velneto.foodjis.Fixtures.views
import org.velneto.foodjis.pgpid.CertDisplay
import org.velneto.foodjis.pgpid.CertStore
import org.velneto.foodjis.pgpid.PinCache

@RunWith(RobolectricTestRunner::class)
class PgpActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set in `anchorAndBob`, because the anchor is made again for each test; its `cert` and `pin`
     * are used below.
     */
    private lateinit var ann: Fixtures.Anchor
    /**
     * JUnit builds a new instance for each test, so each test gets a fresh secret ring for Bob. It
     * is used both to sign and, in `encryptsSignedToAnotherHeldCert`, to decrypt.
     */
    private val bob = PGPainless.generateKeyRing().modernKeyRing("Bob Lee <bob@example.org>")

    @Before
    fun anchorAndBob() {
        ann = Fixtures.anchorOnCard(app)
        // Only Bob's public cert is stored. That lets the screen name him as signer and offer him
        // as a recipient, while Carol, never imported, stays unknown.
        CertStore(File(app.filesDir, "certs")).importCert(PGPainless.extractCertificate(bob).encoded)
    }

    @After
    fun noCard() {
        CardTap.present = null
        PinCache.forget()
    }

    @Test
    fun messageToTheAnchorOpensWithTheCardAndNamesItsSigner() {
        val sealed = ByteArrayOutputStream()
        // Seals to the anchor's cert and signs inline with Bob's secret key, so decrypting needs
        // the card while verifying needs Bob's stored cert.
        PGPainless.encryptAndOrSign().onOutputStream(sealed).withOptions(ProducerOptions.signAndEncrypt(
            EncryptionOptions.get().addRecipient(ann.cert),
            SigningOptions.get().addInlineSignature(keys, bob, DocumentSignatureType.BINARY_DOCUMENT),
        )).use { it.write("Meet at noon.".toByteArray()) }
        val pgp = open(sealed.toString())
        // Before anything is opened, the screen already names the recipient the message is sealed
        // to.
        assertTrue(app.getString(R.string.pgp_told_sealed, "Ann Lee") in texts(pgp))

        pgp.click("Decrypt")
        Fixtures.typePin(ann.pin)
        assertTrue("Meet at noon." in texts(pgp))
        // The status names the signer by name and shows the signing day as `CertDisplay.date`
        // formats it.
        assertEquals(app.getString(R.string.pgp_signed, "Bob Lee", CertDisplay.date(Date())), pgp.status.text.toString())
    }

    @Test
    fun aPasswordOpensWhatIsSealedToIt() {
        val sealed = ByteArrayOutputStream()
        // Only a passphrase is a recipient here, so no key or card can open it.
        PGPainless.encryptAndOrSign().onOutputStream(sealed).withOptions(ProducerOptions.encrypt(
            EncryptionOptions.get().addPassphrase(Passphrase.fromPassword("open sesame")),
        )).use { it.write("Behind the door.".toByteArray()) }
        val pgp = open(sealed.toString())
        assertTrue(app.getString(R.string.pgp_told_password) in texts(pgp))

        pgp.click("Decrypt")
        Fixtures.typePin("guess")
        // A wrong password is reported in the status, and a second prompt is then answered below.
        assertEquals(app.getString(R.string.pgp_password_wrong), pgp.status.text.toString())
        Fixtures.typePin("open sesame")
        assertTrue("Behind the door." in texts(pgp))
    }

    @Test
    fun verifyTellsATamperedTextAndAnUnknownSigner() {
        // Clear-signs with Bob, then alters the signed text, so the signature no longer matches.
        // The text goes through a file to exercise the open-a-file path.
        val file = File(app.cacheDir, "tampered.asc").apply { writeText(clearSigned("Pay Carol 10 euros.", bob).replaceFirst("Carol 10", "Carol 99")) }
        val pgp = open("")
        pgp.click("Open a file")
        // Answers the document request that "Open a file" started, handing back the tampered
        // file's URI.
        shadowOf(pgp).receiveResult(shadowOf(pgp).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(file)))
        pgp.click("Verify")
        assertEquals(app.getString(R.string.pgp_broken), pgp.status.text.toString())

        val carol = PGPainless.generateKeyRing().modernKeyRing("Carol <carol@example.org>")
        // Puts a text signed by Carol, whose cert was never stored, into the first edit field.
        views(pgp.window.decorView).filterIsInstance<EditText>().first().setText(clearSigned("Hello.", carol))
        pgp.click("Verify")
        val signer = PGPainless.inspectKeyRing(carol).signingSubkeys.first().keyID
        // An unknown signer is named by the signing subkey's key ID as 16 uppercase hex digits.
        // For example, an ID of 0x1234 shows as 0000000000001234.
        assertEquals(app.getString(R.string.pgp_signer_unknown, "%016X".format(signer)), pgp.status.text.toString())
    }

    @Test
    fun encryptsSignedToAnotherHeldCert() {
        val pgp = open("For Bob only.")
        // Ticks Bob's recipient box, found by its label's start.
        views(pgp.window.decorView).filterIsInstance<CheckBox>().first { it.text.startsWith("Bob Lee") }.performClick()
        pgp.click(app.getString(R.string.pgp_sign_too))
        pgp.click("Encrypt")
        // Signing with the anchor needs the card, so the PIN is typed after Encrypt.
        Fixtures.typePin(ann.pin)

        // Decrypts the shown armored message with Bob's secret key, and checks its signature
        // against the anchor's cert.
        val reading = PGPainless.decryptAndOrVerify().onInputStream(result(pgp, "-----BEGIN PGP MESSAGE").byteInputStream())
            .withOptions(ConsumerOptions.get().addDecryptionKey(bob).addVerificationCert(ann.cert))
        assertEquals("For Bob only.", reading.use { String(it.readBytes()) })
        assertTrue(reading.metadata.isVerifiedSignedBy(ann.cert))
    }

    @Test
    fun signaturesMadeWithTheCardVerify() {
        val text = "Signed here.\n"
        val pgp = open(text)
        // Each signature form is paired with the armor header its output must start with; the
        // index picks the detached case and the first PIN prompt.
        listOf(
            R.string.pgp_sign_detached to "-----BEGIN PGP SIGNATURE",
            R.string.pgp_sign_inline to "-----BEGIN PGP MESSAGE",
            R.string.pgp_sign_clear to "-----BEGIN PGP SIGNED MESSAGE",
        ).forEachIndexed { i, (form, head) ->
            pgp.click("Sign")
            // Sign opens a chooser dialog. The label's text view is found there and its parent row
            // is clicked.
            val choice = views(ShadowDialog.getLatestDialog().window!!.decorView)
                .first { (it as? TextView)?.text?.toString() == app.getString(form) }
            (choice.parent as android.view.View).performClick()
            idle()
            // The PIN is asked once, then held.
            if (i == 0) Fixtures.typePin(ann.pin)
            val made = result(pgp, head)
            val options = ConsumerOptions.get().addVerificationCert(ann.cert)
            // A detached signature is separate from the text, so it is handed to the options and
            // the original text is read as the signed data.
            if (i == 0) options.addVerificationOfDetachedSignatures(made.byteInputStream())
            val reading = PGPainless.decryptAndOrVerify()
                .onInputStream((if (i == 0) text else made).byteInputStream()).withOptions(options)
            assertTrue(reading.use { String(it.readBytes()) }.startsWith("Signed here."))
            // `head` is the assertion message, so a failure names the form that did not verify.
            assertTrue(head, reading.metadata.isVerifiedSignedBy(ann.cert))
        }
    }

    @Test
    fun aCallingAppIsAskedOnceThenAnswered() {
        val signed = clearSigned("Hello.", bob)
        // Two rounds on fresh screens. Consent given in round 0 must still hold in round 1, where
        // no dialog is answered.
        for (round in 0..1) {
            val pgp = open(signed)
            shadowOf(pgp).setCallingPackage("org.example.mail")
            pgp.click("Verify")
            if (round == 0) {
                // Before consent is given, the result stays cancelled. The positive button then
                // allows the caller, and idling lets the answer go out.
                assertEquals(Activity.RESULT_CANCELED, shadowOf(pgp).resultCode)
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
                idle()
            }
            assertEquals(Activity.RESULT_OK, shadowOf(pgp).resultCode)
            // The verified text comes back in `EXTRA_TEXT`; `trimEnd` drops any trailing line
            // ending.
            assertEquals("Hello.", shadowOf(pgp).resultIntent.getStringExtra(Intent.EXTRA_TEXT)?.trimEnd())
        }
    }

    /**
     * Property initializers run at construction in declaration order, before any test method, so
     * tests above can use this. The generated keys carry no passphrase.
     */
    private val keys = SecretKeyRingProtector.unprotectedKeys()

    /**
     * A detached signature over canonical text, with `setCleartextSigned`, yields a
     * cleartext-signed message. It is returned as a string.
     */
    private fun clearSigned(text: String, by: PGPSecretKeyRing): String = ByteArrayOutputStream().also { out ->
        PGPainless.encryptAndOrSign().onOutputStream(out).withOptions(ProducerOptions.sign(SigningOptions.get()
            .addDetachedSignature(keys, by, DocumentSignatureType.CANONICAL_TEXT_DOCUMENT)).setCleartextSigned())
            .use { it.write(text.toByteArray()) }
    }.toString()

    /**
     * `setup()` takes the screen through create, start and resume, so its views exist on return.
     */
    private fun open(text: String): PgpActivity = Robolectric.buildActivity(
        PgpActivity::class.java, Intent(app, PgpActivity::class.java).putExtra(Intent.EXTRA_TEXT, text),
    ).setup().get()

    /**
     * Includes edit fields, so typed or preset text counts too.
     */
    private fun texts(pgp: Activity) = views(pgp.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    /** The result shown: the text that starts with [head], the field aside. */
    private fun result(pgp: Activity, head: String) = views(pgp.window.decorView)
        .filter { it is TextView && it !is EditText }.map { (it as TextView).text.toString() }.first { it.startsWith(head) }

    /**
     * Only shown views match, so a hidden view with the same label is not clicked; the looper is
     * then idled so the click's work has run.
     */
    private fun Activity.click(label: String) {
        views(window.decorView).first { it.isShown && (it as? TextView)?.text?.toString() == label }.performClick()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
