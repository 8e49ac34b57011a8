package org.velneto.foodjis

import android.content.Intent
import android.net.Uri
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
import org.velneto.foodjis.pgpid.Credit
import org.velneto.foodjis.pgpid.FileImport
import org.velneto.foodjis.stubs.HkpServer

@RunWith(RobolectricTestRunner::class)
class CertActivityTest {

    private val bobUid = "Bob Roe <bob@example.org>"

    private fun open(fingerprint: String) = Robolectric.buildActivity(CertActivity::class.java,
        Intent(app, CertActivity::class.java).putExtra("fingerprint", fingerprint)).setup().get()

    @Test
    fun theAnchorsCertificationIsShownAndCreditCanBeSet() {
        val ann = key("Ann Lee <ann@example.org>")
        keep(cert(ann))
        val bob = keep(certified(cert(key(bobUid)), bobUid, ann))
        Settings(app).anchor = fp(ann)
        val screen = open(bob)
        val shown = texts(screen.fiche)
        assertTrue(shown.any { it.startsWith("%016X".format(ann.publicKey.keyID)) && it.endsWith("Ann Lee") })
        assertTrue(app.getString(R.string.fiche_uncertify) in shown)
        val bar = views(screen.window.decorView).filterIsInstance<SeekBar>().single()
        assertTrue(bar.isEnabled)
        bar.progress = 3
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        assertEquals(Credit.FULL, Settings(app).creditOf(bob))
    }

    @Test
    fun aCertifierNotHeldIsFetchedAndOpened() {
        val carol = key("Carol <carol@example.org>")
        val bob = keep(certified(cert(key(bobUid)), bobUid, carol))
        val server = HkpServer().start()
        server.add(armor(cert(carol)))
        Settings(app).keyservers = listOf(server.url)
        val screen = open(bob)
        tap(screen.fiche, "%016X".format(carol.publicKey.keyID))
        settle { shadowOf(screen).peekNextStartedActivity() != null }
        server.close()
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(CertActivity::class.java.name, next.component?.className)
        assertEquals(fp(carol), next.getStringExtra("fingerprint"))
        assertNotNull(store.get(fp(carol)))
    }

    @Test
    fun theVCardShareReadsBackAsACardWithTheKey() {
        val bob = keep(cert(key(bobUid)))
        val screen = open(bob)
        tap(screen.window.decorView, app.getString(R.string.fiche_share))
        tap(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView, "Send the contact card")
        val sent = shadowOf(screen).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val card = FileImport.of(File(app.cacheDir, uri.path!!).readBytes()) as FileImport.Found.Card
        assertEquals(listOf(bob), card.inline.map { fp(PGPainless.readKeyRing().publicKeyRing(it)!!) })
    }
}
