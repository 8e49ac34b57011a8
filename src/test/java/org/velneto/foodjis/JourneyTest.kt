/*
 * Runs HomeActivity's journey end to end against a local HkpServer. The first test types identity
 * fields to find a holder's cert by its eid user ID, then types the eight characters hidden in the
 * masked fingerprint. It then certifies with the anchor key on a SoftCard after the PIN dialog and
 * checks the store, trust, credit and the server's copy. The other tests check that a
 * one-character-off eid disables find, that an eid nobody carries is not found, and that location
 * permission answers reach the place screen.
 */
package org.velneto.foodjis

import android.Manifest
import android.content.pm.PackageManager
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.SeekBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.pgpainless.PGPainless
import org.pgpainless.key.protection.SecretKeyRingProtector
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.velneto.foodjis.ContactsKit.app
import org.velneto.foodjis.ContactsKit.settle
import org.velneto.foodjis.ContactsKit.store
import org.velneto.foodjis.ContactsKit.tap
import org.velneto.foodjis.ContactsKit.texts
import org.velneto.foodjis.ContactsKit.views
import org.velneto.foodjis.pgpid.Cert
import org.velneto.foodjis.pgpid.Credit
import org.velneto.foodjis.pgpid.Keyserver
import org.velneto.foodjis.pgpid.PinCache
import org.velneto.foodjis.pgpid.U4
import org.velneto.foodjis.pgpid.Validity
import org.velneto.foodjis.stubs.HkpServer

@RunWith(RobolectricTestRunner::class)
class JourneyTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own server, listed as the
     * only keyserver before any screen is built.
     */
    private val server = HkpServer().start().also { Settings(app).keyservers = listOf(it.url) }

    @After
    fun close() {
        server.close()
        CardTap.present = null
        PinCache.forget()
    }

    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    /**
     * A field is matched by content description or hint, and the first EditText with either one
     * wins.
     */
    private fun field(screen: HomeActivity, named: Int) = views(screen.window.decorView).filterIsInstance<EditText>()
        .first { it.contentDescription == app.getString(named) || it.hint == app.getString(named) }

    @Test
    fun aU4EidMadeInTheFormFindsTheHoldersKeyAndTheRightWindowCertifiesIt() {
        val anchor = Fixtures.anchorOnCard(app)
        // Built from the same surname, given names, date and country that the form gets below, so
        // Bob's eid user ID is what the form should look for.
        val eid = "u4" + U4.of("Roe", "Bob Jim", "1990-05-17", "FRA").u4
        val uid = "UID:urn:eid:$eid"
        val bob = PGPainless.extractCertificate(PGPainless.modifyKeyRing(Fixtures.cardKey(uid))
            .addUserId("Bob Roe <bob@example.org>", SecretKeyRingProtector.unprotectedKeys()).done())
        val fp = Cert.of(bob).fingerprint
        server.add(PGPainless.asciiArmor(bob))

        val screen = home()
        tap(screen.window.decorView, app.getString(R.string.journey_papers))
        field(screen, R.string.identity_surname).setText("Roe")
        // A hyphen joins one given name: it stays whole in the first field.
        field(screen, R.string.identity_given1).setText("Anne-Marie")
        assertEquals(listOf("Anne-Marie", ""), listOf(R.string.identity_given1, R.string.identity_given2).map { field(screen, it).text.toString() })
        field(screen, R.string.identity_given1).setText("Bob")
        field(screen, R.string.identity_given2).setText("Jim")
        // The month is passed as 5 for the date 1990-05-17.
        views(screen.window.decorView).filterIsInstance<DateFields>().single().set(1990, 5, 17)
        views(screen.window.decorView).filterIsInstance<AutoCompleteTextView>().single().setText("FRA")
        tap(screen.window.decorView, app.getString(R.string.journey_find))
        // Waits for the masked fingerprint, a text holding '░', which appears once the lookup has
        // returned Bob's cert.
        settle { texts(screen.window.decorView).any { '░' in it } }

        // The window is where the masked fingerprint hides its eight characters.
        val masked = texts(screen.window.decorView).last { '░' in it }.substringAfter('\n').replace(" ", "")
        // Spaces are removed so that positions in masked match positions in fp. For example, if
        // masked begins "ABCD░░░░░░░░", indexOf gives 4 and the window is fp.substring(4, 12).
        val window = fp.substring(masked.indexOf('░'), masked.indexOf('░') + 8)
        // Each character of this guess differs from the true one: '0' becomes '1' and anything
        // else becomes '0', so the check must say the window is wrong.
        field(screen, R.string.journey_window_hint).setText(window.map { if (it == '0') '1' else '0' }.joinToString(""))
        tap(screen.window.decorView, app.getString(R.string.journey_check))
        assertTrue(texts(screen.window.decorView).contains(app.getString(R.string.journey_window_wrong)))
        field(screen, R.string.journey_window_hint).setText(window.lowercase())
        tap(screen.window.decorView, app.getString(R.string.journey_check))

        val bar = views(screen.window.decorView).filterIsInstance<SeekBar>().single()
        bar.progress = 3
        // Setting progress in code does not call onStopTrackingTouch, so it is called by hand for
        // the screen to take level 3. That level is checked below as Credit.FULL.
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        tap(screen.window.decorView, app.getString(R.string.journey_sign_with_card))
        // Fills the PIN dialog that CardTap opens with the PIN that anchorOnCard got back from
        // writing the card.
        Fixtures.typePin(anchor.pin)
        // An empty argument leaves only the message's fixed text, so the check passes whatever the
        // formatted argument was.
        settle { screen.status.text.endsWith(app.getString(R.string.journey_published, "")) }

        val anchorId = anchor.cert.publicKey.keyID
        val kept = store.get(fp)!!
        // The certification must sit on the eid user ID and come from the anchor's primary key.
        assertTrue(kept.publicKey.getSignaturesForID(uid).asSequence().any { it.keyID == anchorId })
        assertEquals(Validity.CERTIFIED, Cert.of(kept, trust = Settings(app).wot(store)).validity)
        assertEquals(Credit.FULL, Settings(app).creditOf(fp))
        // Fetches the cert back from the server and parses it, to show that the certification was
        // uploaded as well as stored.
        val published = PGPainless.readKeyRing().publicKeyRing(Keyserver(listOf(server.url)).fetch("0x$fp")!!)!!
        assertTrue(published.publicKey.getSignaturesForID(uid).asSequence().any { it.keyID == anchorId })
    }

    @Test
    fun anUnsoundEidCannotBeSoughtAndOneNobodyCarriesIsNotFound() {
        val screen = home()
        // The find button is kept so its enabled state can be read and it can be clicked directly.
        val find = views(screen.window.decorView).first { (it as? android.widget.Button)?.text == app.getString(R.string.journey_find) }
        val eid = "u4" + U4.of("Nobody", "Here", "1970-01-01", "DEU").u4
        // Swaps the last character for a different one, so the eid is exactly one character off.
        field(screen, R.string.journey_eid_hint).setText(eid.dropLast(1) + if (eid.last() == 'a') 'b' else 'a')
        assertFalse(find.isEnabled)
        assertTrue(texts(screen.window.decorView).contains(app.getString(R.string.journey_eid_unsound)))
        field(screen, R.string.journey_eid_hint).setText(eid)
        find.performClick()
        settle { texts(screen.window.decorView).contains(app.getString(R.string.journey_not_found)) }
    }

    @Test
    fun theLocationAnswerGoesToThePlaceMaker() {
        val screen = home()
        tap(screen.window.decorView, app.getString(R.string.journey_place))
        val asked = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)
        // The permission answer is passed straight to the activity, first as denied.
        screen.onRequestPermissionsResult(U5Make.LOCATION_REQUEST, asked, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(texts(screen.window.decorView).contains(app.getString(R.string.u5_here_denied)))
        // Granting it in the shadow app means the granted answer below matches a permission that
        // is really held.
        shadowOf(app).grantPermissions(*asked)
        screen.onRequestPermissionsResult(U5Make.LOCATION_REQUEST, asked, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(texts(screen.window.decorView).contains(app.getString(R.string.u5_here_searching)))
    }
}
