/*
 * Tests the token screen against a software card installed through `CardTap`. It covers reading a
 * blank card and then a provisioned one, which sets the anchor, and a refused PIN change. It also
 * covers writing a passphrase-locked key, then checking the card's signatures and deciphering with
 * raw Ed25519 and X25519 math, and printing secret sheets to a PDF that scans back from any three
 * fragments. The card is handed over when each test instance is built and cleared afterwards,
 * along with the cached PIN. Printing is caught by `PrintCatcher`, which stores the adapter in the
 * companion's `printed` for the test to drive by hand.
 */
package org.velneto.foodjis

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.widget.EditText
import java.io.File
import java.security.SecureRandom
import org.bouncycastle.bcpg.ECPublicBCPGKey
import org.bouncycastle.math.ec.rfc7748.X25519
import org.bouncycastle.math.ec.rfc8032.Ed25519
import org.bouncycastle.openpgp.PGPPublicKey
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.pgpainless.PGPainless
import org.pgpainless.util.Passphrase
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCamera
import org.velneto.foodjis.Fixtures.views
import org.velneto.foodjis.card.OpenPgpCard
import org.velneto.foodjis.pgpid.CardSecret
import org.velneto.foodjis.pgpid.Keyserver
import org.velneto.foodjis.pgpid.PinCache
import org.velneto.foodjis.pgpid.SecretSheets
import org.velneto.foodjis.pgpid.ToToken
import org.velneto.foodjis.pgpid.TokenCache
import org.velneto.foodjis.pgpid.U4
import org.velneto.foodjis.stubs.HkpServer
import org.velneto.foodjis.stubs.SoftCard

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PdfStandIn::class, TokenActivityTest.PrintCatcher::class])
class TokenActivityTest {

    /**
     * Runs as each test instance is built, so `CardTap` offers this card before any screen opens.
     */
    private val card = SoftCard().also { c -> CardTap.present = { c } }
    private val eid = "u4" + U4.of("Lee", "Ann", "1990-02-03", "FRA").u4
    /**
     * A key whose user ID carries the eid, so the written card and cert can be tied to it.
     */
    private val key = Fixtures.cardKey("Ann Lee $eid <ann@example.org>")
    /**
     * `!!` makes the test fail if the encoded key cannot be read as a card secret.
     */
    private val secret = CardSecret.read(key.encoded)!!

    @After
    fun away() {
        CardTap.present = null
        PinCache.forget()
    }

    @Test
    fun blankCardReadsBlankAndProvisionedOneAPgpIdTokenThatSetsTheAnchor() {
        val screen = open()
        screen.tap(R.string.token_read)
        val blank = screen.getString(R.string.token_verdict_blank)
        assertEquals(blank, screen.said())
        assertNull(screen.settings.anchor)

        HkpServer().start().use { server ->
            server.add(PGPainless.asciiArmor(secret.certificate))
            screen.settings.keyservers = listOf(server.url)
            // Writes the key to the card with the eid and a lookup URL at the test keyserver, so a
            // second read can fetch the cert and recognise the token.
            ToToken(OpenPgpCard(card)).write(secret.slots(null), eid,
                Keyserver().lookupUrl(server.url, "0x${secret.fingerprint}"), "en", ToToken.cardholderName("ann@example.org"))
            screen.tap(R.string.token_read)
            // Waits past the earlier blank verdict, since the status already holds text.
            assertEquals(screen.getString(R.string.token_verdict_pgpid), screen.said { it != blank })
        }
        assertEquals(secret.fingerprint, screen.settings.anchor)
        val token = TokenCache(File(screen.filesDir, "tokens")).list().single()
        // The token cache holds a single entry that ties the card's number to the key's
        // fingerprint.
        assertEquals("00001234 ${secret.fingerprint}", "${token.card} ${token.fingerprint}")
    }

    @Test
    fun wrongPinChangeIsRefusedWithTheTriesLeft() {
        // A wrong PIN is held before the screen opens, so the change uses it as the current code
        // and the card refuses.
        PinCache.remember("00001234", "000000", PinCache.Hold.HOUR)
        val screen = open()
        screen.tap(R.string.token_change_pin)
        type("654321")
        // The refusal shows the tries left, here 2.
        assertEquals(screen.resources.getQuantityString(R.plurals.card_sw_wrong_code, 2, 2), screen.status.text)
        // The held PIN is forgotten once it is refused.
        assertNull(PinCache.held())
        // The card still takes its prior PIN, so nothing was changed.
        OpenPgpCard(card).apply { select() }.verify("123456")
    }

    @Test
    fun provisionedKeysSignAndDecipherForTheCertificate() {
        // Locks the key with the passphrase "sesame", which the write then asks for.
        val locked = PGPainless.modifyKeyRing(key).changePassphraseFromOldPassphrase(Passphrase.emptyPassphrase())
            .withSecureDefaultSettings().toNewPassphrase(Passphrase.fromPassword("sesame")).done()
        val screen = open(locked.encoded)
        screen.tap(R.string.token_write)
        type("sesame")
        val codes = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        // The dialog after writing shows the card's new codes, and the six-digit PIN is taken from
        // it.
        val pin = Regex("PIN: (\\d{6})").find(codes)!!.groupValues[1]
        val cert = screen.store.get(secret.fingerprint)!!
        val onCard = OpenPgpCard(card).apply { select() }
        assertNotNull(onCard.cardholderCertificate())

        val digest = ByteArray(32) { it.toByte() }
        onCard.verifyForSigning(pin)
        // The card signs a 32-byte digest, and the signature verifies with the cert's primary
        // Ed25519 key.
        assertTrue(Ed25519.verify(onCard.signDigest(digest), 0, point(cert.publicKey), 0, digest, 0, digest.size))
        val ephemeral = ByteArray(32).also(SecureRandom()::nextBytes)
        val encryption = point(cert.publicKeys.asSequence().first { it.isEncryptionKey })
        // The X25519 secret shared between an ephemeral key and the cert's encryption key. The
        // card must derive the same secret from the ephemeral public key alone.
        val shared = ByteArray(32).also { X25519.scalarMult(ephemeral, 0, encryption, 0, it, 0) }
        onCard.verify(pin)
        assertArrayEquals(shared, onCard.decipher(ByteArray(32).also { X25519.scalarMultBase(ephemeral, 0, it, 0) }))

        // A card that is not blank is written over only when the user says so.
        screen.tap(R.string.token_write)
        type("sesame")
        // The prompt names the card as it was written: its number, holder and eid.
        assertEquals(screen.getString(R.string.token_overwrite, "FFFF 00001234 · ann@example.org<< · $eid"),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun printedSheetsMakeAPdfAndAnyThresholdScansBack() {
        val screen = open(key.encoded)
        screen.tap(R.string.token_print)
        // Confirms the sheet dialog with no fields filled.
        type()
        val adapter = printed!!
        val pdf = File(screen.cacheDir, "sheets.pdf")
        // Lays out for A4 at 300 dpi without margins. The callbacks do nothing, since the file is
        // read directly.
        adapter.onLayout(null, PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("r", "r", 300, 300))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build(), null,
            object : PrintDocumentAdapter.LayoutResultCallback() {}, null)
        adapter.onWrite(arrayOf(PageRange.ALL_PAGES), ParcelFileDescriptor.open(pdf,
            ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_READ_WRITE), null,
            object : PrintDocumentAdapter.WriteResultCallback() {})
        val document = pdf.readText(Charsets.ISO_8859_1)
        assertTrue(document.startsWith("%PDF-"))
        // Three pages. `\b` keeps `/Type /Pages` from matching.
        assertEquals(3, Regex("/Type /Page\\b").findAll(document).count())
        // A preview asks for one page: the answer names that page, not all of them.
        var written: List<PageRange>? = null
        // Writes again, asking only for page 1, and records which pages the callback reports.
        adapter.onWrite(arrayOf(PageRange(1, 1)), ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_WRITE), null,
            object : PrintDocumentAdapter.WriteResultCallback() {
                override fun onWriteFinished(pages: Array<out PageRange>) { written = pages.toList() }
            })
        assertEquals(listOf(PageRange(1, 1)), written)

        // Reads the adapter's private `pages` field by reflection, so the printed adapter must be
        // a `SecretPrint`. The fragments' codes are flattened in page order.
        @Suppress("UNCHECKED_CAST")
        val fragments = (SecretPrint::class.java.getDeclaredField("pages").apply { isAccessible = true }
            .get(adapter) as List<List<SecretPrint.Sheet>>).flatten().map { it.code }
        // Camera permission and one camera are needed before restore can open the scanner.
        shadowOf(screen.application).grantPermissions(Manifest.permission.CAMERA)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        // Two different sets of three fragments, the second out of order and reaching index 4,
        // must each restore the secret.
        for (some in listOf(listOf(0, 1, 2), listOf(4, 1, 3))) {
            screen.tap(R.string.token_restore)
            val scanner = views(screen.window.decorView).filterIsInstance<QrCamera>().single()
            // Reports a surface by hand so the scanner opens its camera, which is then read by
            // reflection.
            scanner.onSurfaceTextureAvailable(SurfaceTexture(0), 640, 480)
            val camera = QrCamera::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(scanner) as Camera
            // The lamp is off until the user lights it, on a camera that has one the second time.
            assertTrue(camera.parameters.flashMode != Camera.Parameters.FLASH_MODE_TORCH)
            camera.parameters.set("flash-mode-values", "off,torch")
            for (i in some) {
                val before = screen.status.text.toString()
                // Feeds one fragment's frame, then waits until the status changes, so each
                // fragment is taken in before the next.
                shadowOf(camera).invokePreviewCallback(frame(fragments[i]))
                screen.said { it != before }
            }
            assertEquals(screen.getString(R.string.token_secret_at_hand, secret.fingerprint), screen.status.text)
        }
    }

    /** A 640 × 480 camera frame showing [text]'s code as [SecretPrint] draws it. */
    private fun frame(text: String): ByteArray {
        val matrix = QrWrite.matrix(text, SecretSheets.correction(text), SecretSheets.compact(text))
        // The scale is the largest whole number of pixels per module that fits the matrix plus a
        // quiet margin on each side into 480 rows.
        val (side, _, code) = QrWrite.gray(matrix, 480 / (matrix.size + 2 * QrWrite.QUIET))
        // Only a luminance plane, one byte per pixel, starts all white (-1 is 0xFF). Each code row
        // is copied to the left edge of frame row y.
        return ByteArray(640 * 480) { -1 }.also { f -> for (y in 0 until side) code.copyInto(f, y * 640, y * side, y * side + side) }
    }

    /**
     * Drops the prefix byte of the OpenPGP point encoding, leaving the 32-byte raw key.
     */
    private fun point(key: PGPPublicKey) = (key.publicKeyPacket.key as ECPublicBCPGKey).encodedPoint.toByteArray().copyOfRange(1, 33)

    /**
     * A null secret opens the screen without a key to write or print.
     */
    private fun open(secret: ByteArray? = null) = Robolectric.buildActivity(TokenActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), TokenActivity::class.java).putExtra(TokenActivity.SECRET, secret))
        .setup().get()

    private fun TokenActivity.tap(label: Int) {
        ContactsKit.tap(window.decorView, getString(label))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** What the screen says once background work is done. */
    private fun TokenActivity.said(done: (String) -> Boolean = { it.isNotEmpty() }): String {
        // Passes the stop condition to `ContactsKit.settle`. The default waits for any status
        // text, and callers pass their own to wait past a status already shown.
        ContactsKit.settle { done(status.text.toString()) }
        return status.text.toString()
    }

    /** Types [typed] into the latest dialog's fields, in order, and confirms. */
    private fun type(vararg typed: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // `zip` fills only as many fields as there are texts given, so `type()` with none just
        // confirms.
        views(dialog.window!!.decorView).filterIsInstance<EditText>().zip(typed).forEach { (field, text) -> field.setText(text) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Takes what is handed to the print service, instead of printing it. */
    @Implements(PrintManager::class)
    class PrintCatcher {
        /**
         * Replaces the print service's `print`: it keeps the adapter and returns no job, so
         * nothing is printed.
         */
        @Implementation
        fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
            printed = adapter
            return null
        }
    }

    companion object {
        /**
         * Robolectric, not the test, builds the shadow, so the adapter is handed over through this
         * shared field; it is not reset between tests.
         */
        var printed: PrintDocumentAdapter? = null
    }
}
