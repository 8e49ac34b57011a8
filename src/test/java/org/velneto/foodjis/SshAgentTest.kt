/*
 * Tests the SSH agent through `AgentClient`, an ssh client speaking to `SshAgentServer`. The tests
 * list the anchor's key, refuse data that is no login without asking, and sign a login once the
 * page allows it and the card PIN is typed. They also check that a refused login fails and that
 * the server listens only while the page is shown, unless the setting keeps it. The server is a
 * shared listener, so it is stopped before and after each test. The card and the cached PIN are
 * cleared afterwards. A sign request blocks until the page answers, so `asked` sends it from
 * another thread while this thread idles the main looper.
 */
package org.velneto.foodjis

import android.os.Looper
import android.widget.Button
import android.widget.TextView
import java.net.ConnectException
import java.util.Base64
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import org.bouncycastle.bcpg.ECPublicBCPGKey
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.pgpainless.PGPainless
import org.pgpainless.algorithm.KeyFlag
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.velneto.foodjis.AgentClient.Companion.string
import org.velneto.foodjis.AgentClient.Companion.userauth
import org.velneto.foodjis.Fixtures.views
import org.velneto.foodjis.pgpid.PinCache

@RunWith(RobolectricTestRunner::class)
class SshAgentTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var ann: Fixtures.Anchor

    @Before
    fun anchor() {
        // The port is the machine's: no listener is left from another test.
        SshAgentServer.stop()
        ann = Fixtures.anchorOnCard(app)
    }

    @After
    fun down() {
        SshAgentServer.stop()
        CardTap.present = null
        PinCache.forget()
    }

    /** The ssh blob of the anchor's Ed25519 authentication subkey, read from its cert. */
    private fun anchorBlob(): ByteArray {
        val info = PGPainless.inspectKeyRing(ann.cert)
        // `single` requires exactly one key with the authentication flag, and throws otherwise.
        val key = ann.cert.publicKeys.asSequence().single { KeyFlag.AUTHENTICATION in info.getKeyFlagsOf(it.keyID) }
        // The last 32 bytes are the raw Ed25519 public key, past the prefix byte of the OpenPGP
        // point encoding.
        val point = (key.publicKeyPacket.key as ECPublicBCPGKey).encodedPoint.toByteArray().takeLast(32).toByteArray()
        // In the ssh key blob layout, the key type comes first and the 32-byte point second.
        return string("ssh-ed25519".toByteArray()) + string(point)
    }

    @Test
    fun theCardSignsALoginOnceAllowedAndARefusalFails() {
        val page = Robolectric.buildActivity(SshAgentActivity::class.java).setup()
        AgentClient().use { client ->
            val listed = client.identities()
            // Only the anchor's key is served.
            assertEquals(1, listed.size)
            val blob = anchorBlob()
            assertArrayEquals(blob, listed[0].first)
            // The page shows the key in ssh public-key line form: type, then the blob in Base64.
            assertTrue(texts(page).any { it.startsWith("ssh-ed25519 " + Base64.getEncoder().encodeToString(blob)) })

            // Data that is no login is refused without asking.
            assertNull(client.sign(blob, ByteArray(40)))
            // No request was put up for the page to answer.
            assertNull(SshAgentServer.pending)

            // A real login request for the user "ann", signed by this blob.
            val login = userauth(blob, "ann")
            val signed = asked(page, "ann") { client.sign(blob, login) }
            click(page, "Allow")
            Fixtures.typePin(ann.pin)
            // Waits up to 10 seconds for the card signature and checks it against the blob over
            // the exact login data.
            assertTrue(AgentClient.verifies(blob, login, signed.get(10, TimeUnit.SECONDS)!!))

            val refused = asked(page, "bob") { client.sign(blob, userauth(blob, "bob")) }
            click(page, "Refuse")
            // A refused login comes back as null, meaning the agent failed it.
            assertNull(refused.get(10, TimeUnit.SECONDS))
        }
    }

    @Test
    fun listensWhileShownUnlessTheSettingKeepsIt() {
        // A page shown and then closed with the default setting leaves nothing listening.
        Robolectric.buildActivity(SshAgentActivity::class.java).setup().pause().stop().destroy()
        assertFalse(reachable())

        Settings(app).sshAgent = true
        SshAgentServer.ensure(app)
        Robolectric.buildActivity(SshAgentActivity::class.java).setup().pause().stop().destroy()
        // With the setting on, the server started by `ensure` outlives the page.
        assertTrue(reachable())
    }

    /**
     * Reachable means a client can connect. A `ConnectException` means nothing listens.
     */
    private fun reachable() = try {
        AgentClient().close(); true
    } catch (e: ConnectException) {
        false
    }

    /** Sends [request] from another thread, and waits until the page shows the login asked. */
    private fun <T> asked(page: ActivityController<SshAgentActivity>, login: String, request: () -> T): FutureTask<T> {
        // The request runs on a new thread, so this thread stays free to idle the main looper.
        val reply = FutureTask(request).also { Thread(it).start() }
        // Up to 200 rounds of idling and 25 ms of sleep, so about 5 seconds of waiting before
        // giving up.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            // The page is asked once it shows a text with both the login and "Sign in".
            if (texts(page).any { login in it && "Sign in" in it }) return reply
            Thread.sleep(25)
        }
        error("the page was not asked")
    }

    private fun texts(page: ActivityController<SshAgentActivity>) =
        views(page.get().window.decorView).filter { it.isShown }.mapNotNull { (it as? TextView)?.text?.toString() }

    private fun click(page: ActivityController<SshAgentActivity>, label: String) {
        // `single` makes the test fail if no button, or more than one button, has the label.
        views(page.get().window.decorView).filterIsInstance<Button>().single { it.text == label }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
