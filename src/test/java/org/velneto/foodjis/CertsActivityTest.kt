/*
 * Drives CertsActivity under Robolectric, using certs put in the app's store or served by an
 * HkpServer that is the only configured keyserver. One test checks that the search field narrows
 * the list and that no match shows the certs_none text. The other types an address or fingerprint
 * into wanted and taps fetch. It then polls with settle until the list or the status line shows a
 * found cert, a miss, or an unreachable server.
 */
package org.velneto.foodjis

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.velneto.foodjis.ContactsKit.app
import org.velneto.foodjis.ContactsKit.armor
import org.velneto.foodjis.ContactsKit.cert
import org.velneto.foodjis.ContactsKit.fp
import org.velneto.foodjis.ContactsKit.keep
import org.velneto.foodjis.ContactsKit.key
import org.velneto.foodjis.ContactsKit.settle
import org.velneto.foodjis.ContactsKit.store
import org.velneto.foodjis.ContactsKit.tap
import org.velneto.foodjis.ContactsKit.texts
import org.velneto.foodjis.stubs.HkpServer

@RunWith(RobolectricTestRunner::class)
class CertsActivityTest {

    @Test
    fun theSearchFiltersTheList() {
        keep(cert(key("Ann Lee <ann@example.org>")))
        keep(cert(key("Bob Roe <bob@example.org>")))
        // setup() takes the activity through create, start and resume, so the list already holds
        // the two certs kept above.
        val screen = Robolectric.buildActivity(CertsActivity::class.java).setup().get()
        assertTrue(texts(screen.list).containsAll(listOf("Ann Lee", "Bob Roe")))
        // The query is in upper case, yet the lower-case address still matches it.
        screen.search.setText("BOB@")
        assertTrue("Bob Roe" in texts(screen.list))
        assertFalse("Ann Lee" in texts(screen.list))
        screen.search.setText("nobody")
        // With no match, the list holds one text view, so the whole text list equals this
        // one-element list.
        assertEquals(listOf(app.getString(R.string.certs_none)), texts(screen.list))
    }

    @Test
    fun fetchByAddressBringsTheCertIntoTheListAndSaysAMiss() {
        val carol = cert(key("Carol <carol@example.org>"))
        val server = HkpServer().start()
        server.add(armor(carol))
        // The keyserver list is written before the activity is built, so every fetch on this
        // screen goes to this server.
        Settings(app).keyservers = listOf(server.url)
        val screen = Robolectric.buildActivity(CertsActivity::class.java).setup().get()
        screen.wanted.setText("carol@example.org")
        tap(screen.window.decorView, app.getString(R.string.certs_fetch))
        // The fetch finishes off the main thread, so settle keeps idling the main looper, for at
        // most 400 rounds of 25 ms.
        settle { "Carol" in texts(screen.list) }
        assertNotNull(store.get(fp(carol)))

        // Dan's cert is never added to the server, so a lookup of this fingerprint gets no key
        // back.
        val absent = fp(cert(key("Dan <dan@example.org>")))
        screen.wanted.setText(absent)
        tap(screen.window.decorView, app.getString(R.string.certs_fetch))
        settle { screen.status.text.toString() == app.getString(R.string.certs_not_found, absent) }
        // With the server closed, the same fingerprint fails to connect, which the status must
        // report as unreachable rather than not found.
        server.close()
        tap(screen.window.decorView, app.getString(R.string.certs_fetch))
        settle { screen.status.text.toString() == app.getString(R.string.certs_unreachable) }
    }
}
