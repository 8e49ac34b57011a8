/*
 * Exercises keyserver fetching, publishing and server address handling against a local HkpServer,
 * which is set as the only keyserver. The server lets at most two keys be asked for in one
 * request. The Journal is cleared before each test so that asked() sees only that test's requests.
 * Each CertStore comes from a new folder, so whatever a fetch puts in it shows what the server
 * holds.
 */
package org.velneto.foodjis.pgpid

import android.app.Application
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.pgpainless.PGPainless
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.velneto.foodjis.R
import org.velneto.foodjis.Settings
import org.velneto.foodjis.stubs.HkpServer

// The plain Application: the app's own start would seed and refresh from the keyservers meanwhile.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KeyserverTest {

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: HkpServer
    @get:Rule val folder = TemporaryFolder()

    @Before fun up() {
        // Started first, since its url goes into the settings.
        server = HkpServer(multiSearch = 2).start()
        Settings(context).keyservers = listOf(server.url)
        Journal.clear()
    }

    /**
     * Closed after each test so that no server outlives it.
     */
    @After fun down() = server.close()

    /**
     * A new empty folder on every call, and so a store with no certs in it.
     */
    private fun store() = CertStore(folder.newFolder())

    private fun cert(uid: String): PGPPublicKeyRing =
        PGPainless.extractCertificate(PGPainless.generateKeyRing().modernKeyRing(uid))

    /**
     * The fingerprint as a string, the same form that fetch returns.
     */
    private fun fingerprint(ring: PGPPublicKeyRing) = PGPainless.inspectKeyRing(ring).fingerprint.toString()

    /** What this test asked the stand-in, as the journal says it. */
    private fun asked(message: Int) = Journal.lines()
        .filter { it.message == message && it.args[0] == server.url.removePrefix("hkp://") }.map { it.args[1] }

    @Test fun fetchesByFingerprintAndAddressFromTheNamedServer() {
        val ann = cert("Ann Lee <ann@example.org>")
        server.add(PGPainless.asciiArmor(ann))
        val get = CertGet(store(), Settings(context).keyserver())

        // Ann's key is found both by fingerprint and by email address, each time as the one
        // matching fingerprint.
        assertEquals(listOf(fingerprint(ann)), get.fetch(fingerprint(ann)))
        assertEquals(listOf(fingerprint(ann)), get.fetch("ann@example.org"))
        // A key the server lacks: it answered, but brought nothing.
        val lookup = Settings(context).keyserver().lookup("0x" + fingerprint(cert("Bob <bob@example.org>")))
        assertTrue(lookup.reached)
        assertNull(lookup.body)
    }

    @Test fun publishesToTheServerOrSaysWhichRefused() {
        val ann = cert("Ann Lee <ann@example.org>")
        Certify(store(), Settings(context).keyserver()).publish(ann)
        // It is fetched into a fresh store, so it came back from the server.
        assertEquals(listOf(fingerprint(ann)), CertGet(store(), Settings(context).keyserver()).fetch(fingerprint(ann)))

        server.close()
        // With the server closed, publishing fails as Refused with NOT_PUBLISHED, and the server's
        // url as the message.
        val refused = runCatching { Certify(store(), Settings(context).keyserver()).publish(ann) }.exceptionOrNull()
        assertEquals(Certify.Failure.NOT_PUBLISHED, (refused as Certify.Refused).why)
        assertEquals(server.url, refused.message)
    }

    @Test fun fetchesSeveralKeysPerRequestWithinTheServersCeiling() {
        // Clears any ceiling remembered from an earlier request, so the first request asks for all
        // three keys.
        Keyserver.forgetMultiSearch()
        val rings = listOf("Ann <ann@example.org>", "Bob <bob@example.org>", "Cy <cy@example.org>").map(::cert)
        rings.forEach { server.add(PGPainless.asciiArmor(it)) }
        val fingerprints = rings.map(::fingerprint)

        val got = CertGet(store(), Settings(context).keyserver()).fetchMany(fingerprints)

        assertEquals(fingerprints.toSet(), got.toSet())
        // Three at once were refused with a ceiling of two: two together, then the third alone.
        assertEquals(listOf(3, 2), asked(R.string.journal_ask_many))
        // The key left over is asked for alone, by its 0x fingerprint.
        assertEquals(listOf("0x" + fingerprints[2]), asked(R.string.journal_ask))
    }

    @Test fun storesServersInTheFormEndpointReads() {
        // canonical stores https as hkps and http as hkp and drops a trailing slash, and endpoint
        // turns them back.
        assertEquals("hkps://keys.example.org:8443", Keyserver.canonical("https://keys.example.org:8443/"))
        assertEquals("https://keys.example.org:8443", Keyserver.endpoint("hkps://keys.example.org:8443"))
        assertEquals("hkp://keys.example.org:8080", Keyserver.canonical("http://keys.example.org:8080"))
        assertEquals("http://keys.example.org:8080", Keyserver.endpoint("hkp://keys.example.org:8080"))
        // HKP's own port is left implied, and filled in again.
        assertEquals("hkp://keys.example.org", Keyserver.canonical("hkp://keys.example.org/"))
        // The implied HKP port 11371 comes back, together with the /pks/add path.
        assertEquals("http://keys.example.org:11371/pks/add", Keyserver().addUrl("hkp://keys.example.org"))
        // A name with no scheme is reported, while a blank entry is not.
        assertEquals(listOf("keys.example.org"), Keyserver.unreadable(listOf("keys.example.org", " ")))
    }
}
