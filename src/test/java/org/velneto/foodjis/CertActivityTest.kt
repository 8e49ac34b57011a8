/*
 * Drives CertActivity under Robolectric on certs kept in the shared store. The first test shows
 * the anchor's certification of Bob, saves the credit set on the slider, then withdraws the
 * certification with the anchor's key written to a card. The second test reaches a certifier held
 * only on a local HKP server. The third shares Bob's contact card and reads the file back. The
 * first two set that server as the only keyserver and close it before their final checks.
 */
package org.velneto.foodjis

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.SeekBar
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.pgpainless.PGPainless
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.velneto.foodjis.ContactsKit.app
import org.velneto.foodjis.ContactsKit.armor
import org.velneto.foodjis.ContactsKit.cert
import org.velneto.foodjis.ContactsKit.certified
import org.velneto.foodjis.ContactsKit.fp
import org.velneto.foodjis.ContactsKit.keep
import org.velneto.foodjis.ContactsKit.key
import org.velneto.foodjis.ContactsKit.settle
import org.velneto.foodjis.ContactsKit.store
import org.velneto.foodjis.ContactsKit.tap
import org.velneto.foodjis.ContactsKit.texts
import org.velneto.foodjis.ContactsKit.views
import org.velneto.foodjis.card.OpenPgpCard
import org.velneto.foodjis.pgpid.CardSecret
import org.velneto.foodjis.pgpid.CertSigs
import org.velneto.foodjis.pgpid.Credit
import org.velneto.foodjis.pgpid.FileImport
import org.velneto.foodjis.pgpid.PinCache
import org.velneto.foodjis.pgpid.ToToken
import org.velneto.foodjis.stubs.HkpServer
import org.velneto.foodjis.stubs.SoftCard

@RunWith(RobolectricTestRunner::class)
class CertActivityTest {

    private val bobUid = "Bob Roe <bob@example.org>"

    /**
     * setup() takes the activity through create, start and resume, so the returned screen is live
     * and laid out.
     */
    private fun open(fingerprint: String) = Robolectric.buildActivity(CertActivity::class.java,
        Intent(app, CertActivity::class.java).putExtra("fingerprint", fingerprint)).setup().get()

    @Test
    fun theAnchorsCertificationIsShownTakesCreditAndIsWithdrawnWithTheCard() {
        val ann = key("Ann Lee <ann@example.org>")
        keep(cert(ann))
        // Bob's uid carries a certification by Ann, and Ann is made the anchor below, so Bob's
        // fiche shows one certifier.
        val bob = keep(certified(cert(key(bobUid)), bobUid, ann))
        val server = HkpServer().start()
        Settings(app).keyservers = listOf(server.url)
        Settings(app).anchor = fp(ann)
        val screen = open(bob)
        // A certifier's row starts with its 64-bit key id as 16 upper-case hex digits and ends
        // with its name.
        assertTrue(texts(screen.fiche).any { it.startsWith("%016X".format(ann.publicKey.keyID)) && it.endsWith("Ann Lee") })
        val bar = views(screen.window.decorView).filterIsInstance<SeekBar>().single()
        assertTrue(bar.isEnabled)
        // The slider's steps follow Credit's order: 0 is NEVER, 1 NONE, 2 MARGINAL and 3 FULL.
        bar.progress = 3
        // Setting the progress fires no stop callback, so the test calls onStopTrackingTouch
        // itself to make the screen save the credit.
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        assertEquals(Credit.FULL, Settings(app).creditOf(bob))

        val card = SoftCard()
        val secret = CardSecret.read(PGPainless.asciiArmor(ann).toByteArray())!!
        // Ann's secret key, read back from armor, goes onto the card. The write returns the PIN
        // that is typed into the withdrawal dialog.
        val pin = ToToken(OpenPgpCard(card)).write(secret.slots(null), "", "", null, null).pin
        // From here on, any tap the app waits for is answered with this card.
        CardTap.present = { card }
        // Signatures are dated to the second: the withdrawal must come after the certification.
        Thread.sleep(1100)
        tap(screen.fiche, app.getString(R.string.fiche_uncertify))
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText(pin)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // settle keeps checking until the status reads that the certification is withdrawn.
        settle { screen.status.text.toString() == app.getString(R.string.fiche_uncertified) }
        // Clears the card hook and cached PIN, which are shared state, so later tests start
        // without them.
        CardTap.present = null
        PinCache.forget()
        server.close()
        // Once Ann's certification is withdrawn, every signature CertSigs still reports on Bob's
        // stored cert is a self-signature.
        assertTrue(CertSigs.of(store.get(bob)!!, store).all { it.self })
    }

    @Test
    fun aCertifierNotHeldIsFetchedAndOpened() {
        val carol = key("Carol <carol@example.org>")
        // Carol is never kept in the store. Her cert exists only on the server, so opening her row
        // has to fetch it.
        val bob = keep(certified(cert(key(bobUid)), bobUid, carol))
        val server = HkpServer().start()
        server.add(armor(cert(carol)))
        Settings(app).keyservers = listOf(server.url)
        val screen = open(bob)
        tap(screen.fiche, "%016X".format(carol.publicKey.keyID))
        // Waits until an activity start is queued, which happens only once the fetch has ended.
        settle { shadowOf(screen).peekNextStartedActivity() != null }
        server.close()
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(CertActivity::class.java.name, next.component?.className)
        assertEquals(fp(carol), next.getStringExtra("fingerprint"))
        // Carol's cert is found in the store, so the fetched cert was imported and not only shown.
        assertNotNull(store.get(fp(carol)))
    }

    @Test
    fun theVCardShareReadsBackAsACardWithTheKey() {
        val bob = keep(cert(key(bobUid)))
        val screen = open(bob)
        tap(screen.window.decorView, app.getString(R.string.fiche_share))
        // Of the items the share dialog offers, picks the contact card.
        tap(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView, "Send the contact card")
        // The started activity is a chooser, and the actual send intent travels in its
        // EXTRA_INTENT.
        val sent = shadowOf(screen).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The stream's path is resolved under the app's cache directory, and the file must import
        // as a card, not as a bare key.
        val card = FileImport.of(File(app.cacheDir, uri.path!!).readBytes()) as FileImport.Found.Card
        // Exactly one key rides inside the card, and it is Bob's.
        assertEquals(listOf(bob), card.inline.map { fp(PGPainless.readKeyRing().publicKeyRing(it)!!) })
    }
}
