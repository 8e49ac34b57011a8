/*
 * Puts a card key on a SoftCard, makes its cert the anchor and opens its fiche. The tests then
 * change details, the end date and the portrait, add the identity uid and revoke the key, all
 * through the screen's dialogs and PIN prompts. published polls the local keyserver until the cert
 * fetched there passes a check, then requires the store's copy to pass the same check. Before each
 * test the server becomes the only keyserver. After each test the server is closed and the card
 * hook and PIN cache are cleared, so no state leaks into the next test.
 */
package org.velneto.foodjis

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import java.io.File
import java.util.GregorianCalendar
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPSignature
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.pgpainless.PGPainless
import org.pgpainless.key.protection.SecretKeyRingProtector
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.velneto.foodjis.ContactsKit.app
import org.velneto.foodjis.ContactsKit.settle
import org.velneto.foodjis.ContactsKit.store
import org.velneto.foodjis.ContactsKit.tap
import org.velneto.foodjis.ContactsKit.views
import org.velneto.foodjis.Fixtures.typePin
import org.velneto.foodjis.card.OpenPgpCard
import org.velneto.foodjis.pgpid.Avatar
import org.velneto.foodjis.pgpid.CardSecret
import org.velneto.foodjis.pgpid.Keyserver
import org.velneto.foodjis.pgpid.PinCache
import org.velneto.foodjis.pgpid.ToToken
import org.velneto.foodjis.pgpid.U4
import org.velneto.foodjis.stubs.HkpServer
import org.velneto.foodjis.stubs.SoftCard

/** The anchor's own fiche, edited with the card: each change kept in the store and published. */
@RunWith(RobolectricTestRunner::class)
class CertEditTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own server.
     */
    private val server = HkpServer().start()
    private lateinit var screen: CertActivity

    @Before
    fun keyservers() { Settings(app).keyservers = listOf(server.url) }

    @After
    fun close() { server.close(); CardTap.present = null; PinCache.forget() }

    /** A card key with [uids] on a card stand-in, its cert the anchor, and the anchor's fiche open; the PIN. */
    private fun anchor(vararg uids: String): String {
        // The first uid comes from Fixtures.cardKey. Each further uid is added with unprotected
        // keys, so no passphrase is needed.
        var key = Fixtures.cardKey(uids[0])
        uids.drop(1).forEach { key = PGPainless.modifyKeyRing(key).addUserId(it, SecretKeyRingProtector.unprotectedKeys()).done() }
        val card = SoftCard()
        // Only the secret slots go onto the card. The returned PIN is what the tests type when the
        // fiche asks for it.
        val pin = ToToken(OpenPgpCard(card)).write(CardSecret.read(key.encoded)!!.slots(null), "", "", null, null).pin
        // The store receives only the public cert, extracted from the secret key, and its
        // fingerprint becomes the anchor.
        val fp = store.importCert(PGPainless.extractCertificate(key).encoded)
        Settings(app).anchor = fp
        CardTap.present = { card }
        // Signatures are dated to the second: the changes must come after the key's own.
        Thread.sleep(1100)
        screen = Robolectric.buildActivity(CertActivity::class.java,
            Intent(app, CertActivity::class.java).putExtra("fingerprint", fp)).setup().get()
        return pin
    }

    /** Taps the [label] action at the end of the fiche's row that reads [value]. */
    private fun row(value: String, label: String) {
        // A row matches when one of its TextViews equals the value or ends with a space and the
        // value. The first match wins, and its parent is taken as the row.
        val line = views(screen.fiche).first { it is TextView && (it.text.toString() == value || it.text.endsWith(" $value")) }.parent as View
        views(line).first { it is TextView && it.text.toString() == label }.performClick()
    }

    private fun choose(label: String) = tap(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView, label)

    /**
     * Writes a 40×30 PNG filled with the given colour into the cache, taps the portrait action and
     * answers the captured request with that file.
     */
    private fun pick(color: Int): Uri {
        val file = File(app.cacheDir, "$color.png")
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        tap(screen.window.decorView, app.getString(R.string.edit_portrait))
        val asked = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Idling the main looper lets the screen handle the result before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
        // The Uri is returned so a caller can compute the JPEG the screen should have made of it.
        return Uri.fromFile(file)
    }

    /** Waits until the keyserver holds the anchor's cert as [holds] wants it, and checks the store holds it so. */
    private fun published(holds: (PGPPublicKeyRing) -> Boolean) {
        // The anchor must already be set, which anchor() does, or the !! throws.
        val fp = Settings(app).anchor!!
        // A missing cert on the server, or one that fails the check, keeps settle waiting.
        settle { Keyserver(listOf(server.url)).fetch("0x$fp")?.let { holds(PGPainless.readKeyRing().publicKeyRing(it)!!) } == true }
        assertTrue(holds(store.get(fp)!!))
    }

    /**
     * These are the user ids PGPainless counts as valid, which leaves out revoked ones.
     */
    private fun valid(ring: PGPPublicKeyRing) = PGPainless.inspectKeyRing(ring).validUserIds

    @Test
    fun detailsAreWrittenAddedPutForwardAndRevoked() {
        // Five uids to work on: a name with an address, a bare address, and FN, NOTE and URL
        // properties.
        val pin = anchor("Ann Lee <ann@example.org>", "<ann@work.example>", "FN:Ann Lee", "NOTE:old note", "URL:https://ann.example")
        row("Ann Lee", app.getString(R.string.fiche_edit))
        // The first entry fills the edit dialog with the new name. The second answers the PIN
        // prompt.
        typePin("Ann Roe")
        typePin(pin)
        row("old note", app.getString(R.string.fiche_edit))
        typePin("new note")
        // No PIN is typed for the later edits in this test.
        tap(screen.fiche, app.getString(R.string.fiche_add))
        choose(app.getString(R.string.edit_kind_email))
        typePin("ann@home.example")
        tap(screen.fiche, app.getString(R.string.fiche_add))
        choose(app.getString(R.string.edit_kind_phone))
        typePin("+33 1 23 45 67 89")
        // The glyph before an address that is not the main one makes it the main one.
        val work = views(screen.fiche).first { it is TextView && it.text.endsWith("ann@work.example") } as TextView
        (work.text as Spanned).getSpans(0, 1, ClickableSpan::class.java).single().onClick(work)
        // Revokes the URL uid rather than editing it.
        row("https://ann.example", app.getString(R.string.fiche_revoke))
        published { ring ->
            val valid = valid(ring)
            // The added address comes back as a bracketed uid and the phone number keeps its
            // spaces. The three replaced or revoked values must no longer be valid, and the work
            // address must now be the primary uid.
            valid.containsAll(listOf("FN:Ann Roe", "NOTE:new note", "<ann@home.example>", "TEL:+33 1 23 45 67 89")) &&
                valid.none { it in listOf("FN:Ann Lee", "NOTE:old note", "URL:https://ann.example") } &&
                PGPainless.inspectKeyRing(ring).primaryUserId == "<ann@work.example>"
        }
    }

    @Test
    fun theEndDateMovesAndThePortraitIsReplaced() {
        val pin = anchor("Ann Lee <ann@example.org>")
        // A year five years on keeps the new end date in the future.
        val later = GregorianCalendar().get(java.util.Calendar.YEAR) + 5
        tap(screen.fiche, app.getString(R.string.fiche_edit))  // the validity row's, the first
        // A day the month lacks is refused, not carried into the next month.
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).let { wrong ->
            views(wrong.window!!.decorView).filterIsInstance<DateFields>().single().set(later, 2, 30)
            wrong.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        shadowOf(Looper.getMainLooper()).idle()
        // The refusal shows as the incomplete-date status.
        assertEquals(app.getString(R.string.edit_date_incomplete), screen.status.text.toString())
        tap(screen.fiche, app.getString(R.string.fiche_edit))
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // 17 May of that year, the same date as GregorianCalendar(later, 4, 17) below, whose
        // months count from 0.
        views(dialog.window!!.decorView).filterIsInstance<DateFields>().single().set(later, 5, 17)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The end date is only written after the PIN is given.
        typePin(pin)
        // A red portrait first, then a blue one. The pauses give each signature its own second.
        pick(0xFFCC0000.toInt())
        Thread.sleep(1100)
        // The JPEG the screen makes of the blue picture, to compare against what is published.
        val jpeg = Portrait.jpegFrom(app, pick(0xFF0033CC.toInt()))!!
        Thread.sleep(1100)
        pick(0xFF0033CC.toInt())  // the same portrait chosen again stays
        published { ring ->
            val key = ring.publicKey
            // Each portrait with its latest self-signature, checked: whether that is a certification.
            val portraits = key.userAttributes.asSequence().map { attr ->
                val last = key.getSignaturesForUserAttribute(attr).asSequence().maxBy { it.creationTime }
                last.init(BcPGPContentVerifierBuilderProvider(), key)
                assertTrue(last.verifyCertification(attr, key))
                // Each pair holds the image bytes and whether the portrait's newest signature is
                // not a revocation.
                attr.imageAttribute.imageData to (last.signatureType != PGPSignature.CERTIFICATION_REVOCATION)
            }.toList()
            // The expiry is 23:59:59 local time on the chosen day.
            PGPainless.inspectKeyRing(ring).primaryKeyExpirationDate == GregorianCalendar(later, 4, 17, 23, 59, 59).time &&
                Avatar.of(ring)?.contentEquals(jpeg) == true &&
                // Each subkey's new binding is the primary key's, and says so.
                ring.publicKeys.asSequence().drop(1).all { sub -> sub.getSignaturesOfType(PGPSignature.SUBKEY_BINDING).asSequence()
                    .maxBy { it.creationTime }.hashedSubPackets.issuerFingerprint.fingerprint.contentEquals(key.fingerprint) } &&
                portraits.size == 2 && portraits.single { it.second }.first.contentEquals(jpeg)
        }
    }

    @Test
    fun theIdentityGetsItsUidAndTheKeyIsRevokedAskedTwice() {
        // The u4 body from Eid's alphabet, with its kind put in front.
        val eid = "u4" + U4.of("Lee", "Ann", "1990-01-02", "FRA").u4
        // The eid stands in parentheses in the uid, so Eid.of can find it there.
        val pin = anchor("Ann Lee ($eid) <ann@example.org>")
        // The identity action should add both the UID:urn:eid uid and an FN uid with the name.
        tap(screen.window.decorView, app.getString(R.string.edit_migrate))
        typePin(pin)
        published { valid(it).containsAll(listOf("UID:urn:eid:$eid", "FN:Ann Lee")) }
        tap(screen.window.decorView, app.getString(R.string.edit_revoke_key))
        // Revoking asks twice: once for the reason, then for confirmation.
        choose(app.getString(R.string.edit_reason_retired))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // With the retired reason, the published revocation is soft.
        published { PGPainless.inspectKeyRing(it).revocationState.isSoftRevocation }
    }
}
