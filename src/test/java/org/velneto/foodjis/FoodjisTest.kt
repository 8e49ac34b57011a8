/*
 * Tests the Foodjis application class. One test checks that onCreate copies the stored autoExpire
 * setting into Cert.defaultLent, makes Words resolve string ids, and leads History.front to point
 * at a newly set-up activity. The other checks that burst fetches stored certs again from the
 * configured keyserver, merges new user IDs into them, and removes an entry imported long before
 * the keepUsable period.
 */
package org.velneto.foodjis

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.pgpainless.PGPainless
import org.pgpainless.key.protection.SecretKeyRingProtector
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.velneto.foodjis.pgpid.AutoExpire
import org.velneto.foodjis.pgpid.Cert
import org.velneto.foodjis.pgpid.Keep
import org.velneto.foodjis.pgpid.Words
import org.velneto.foodjis.stubs.HkpServer

@RunWith(RobolectricTestRunner::class)
class FoodjisTest {

    /**
     * The cast holds only while Robolectric builds the application as Foodjis.
     */
    private val app get() = RuntimeEnvironment.getApplication() as Foodjis

    @Test
    fun startSetsWhatThePartsShare() {
        Settings(app).autoExpire = AutoExpire.YEAR
        // Clearing it first means the assertion below can pass only if onCreate sets it again from
        // the stored setting.
        Cert.defaultLent = null
        // Started again, now with the setting stored.
        app.onCreate()
        assertEquals(AutoExpire.YEAR, Cert.defaultLent)
        assertEquals("Home", Words.of(R.string.home_title))
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertSame(home, History.front)
    }

    @Test
    fun burstReasksTheKeyserverAndSweepsTheStale() {
        val settings = Settings(app)
        val server = HkpServer().start()
        try {
            settings.keyservers = listOf(server.url)
            settings.keepUsable = Keep.DAY
            val ann = PGPainless.generateKeyRing().modernKeyRing("Ann <ann@example.org>")
            val annFp = app.store.importCert(PGPainless.extractCertificate(ann).encoded)
            // Only the server gets this grown copy, and the store keeps the one-user-ID cert.
            val grown = PGPainless.modifyKeyRing(ann)
                .addUserId("Ann Lee <ann@example.net>", SecretKeyRingProtector.unprotectedKeys()).done()
            server.add(PGPainless.asciiArmor(PGPainless.extractCertificate(grown)))
            val bob = PGPainless.generateKeyRing().modernKeyRing("Bob <bob@example.org>")
            // now = 1000 dates Bob's import 1000 ms after the epoch, far more than a day ago,
            // while Ann's import uses the current time.
            val bobFp = app.store.importCert(PGPainless.extractCertificate(bob).encoded, now = 1000)

            // burst gets the real current time, so Bob's entry is stale under Keep.DAY and Ann's
            // is fresh. gap returns 0 on every call.
            app.burst(System.currentTimeMillis(), gap = { 0 })

            assertTrue("ann@example.net" in Cert.of(app.store.get(annFp)!!).emails)
            assertNull(app.store.get(bobFp))
            assertNotNull(app.store.get(annFp))
        } finally {
            server.close()
        }
    }
}
