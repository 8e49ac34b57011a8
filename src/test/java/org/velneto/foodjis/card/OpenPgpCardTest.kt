/*
 * Drives the OpenPgpCard code against a SoftCard in two tests. The first test builds a three-key
 * ring and writes it to the card with ToToken. It then uses the card for a detached signature, for
 * opening an encrypted message and for an authentication signature, and finally resets it to a
 * blank card with default codes. Opening takes two passes: the first open throws, and its
 * exception carries the wrapped key. The card deciphers the key's ephemeral point, and the answer
 * is left in Waiting under the ticket the opener reported, so the second open succeeds. The second
 * test counts wrong PINs down to a block and unblocks the card with the admin code.
 */
package org.velneto.foodjis.card

import java.io.ByteArrayOutputStream
import java.io.File
import org.bouncycastle.bcpg.EdDSAPublicBCPGKey
import org.bouncycastle.math.ec.rfc8032.Ed25519
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.pgpainless.PGPainless
import org.pgpainless.algorithm.KeyFlag
import org.pgpainless.decryption_verification.ConsumerOptions
import org.pgpainless.encryption_signing.EncryptionOptions
import org.pgpainless.encryption_signing.ProducerOptions
import org.pgpainless.key.generation.KeySpec
import org.pgpainless.key.generation.type.KeyType
import org.pgpainless.key.generation.type.eddsa.EdDSACurve
import org.pgpainless.key.generation.type.xdh.XDHSpec
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.velneto.foodjis.openpgp.Decrypt
import org.velneto.foodjis.openpgp.Sign
import org.velneto.foodjis.openpgp.Waiting
import org.velneto.foodjis.pgpid.CardSecret
import org.velneto.foodjis.pgpid.Signing
import org.velneto.foodjis.pgpid.ToToken
import org.velneto.foodjis.pgpid.Words
import org.velneto.foodjis.stubs.SoftCard

@RunWith(RobolectricTestRunner::class)
class OpenPgpCardTest {

    /**
     * Robolectric's application, whose resources and cacheDir both tests use.
     */
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun words() {
        // Runs before each test so that any text the code builds through Words is looked up in the
        // app's string and plural resources.
        Words.text = { id, args -> context.getString(id, *args) }
        Words.plural = { id, n, args -> context.resources.getQuantityString(id, n, *args) }
    }

    @Test
    fun provisionedCardSignsOpensAndResets() {
        // One key per card slot: an Ed25519 primary that certifies and signs, an X25519 subkey for
        // encryption and an Ed25519 subkey for authentication.
        val secret = PGPainless.buildKeyRing()
            .setPrimaryKey(KeySpec.getBuilder(KeyType.EDDSA(EdDSACurve._Ed25519), KeyFlag.CERTIFY_OTHER, KeyFlag.SIGN_DATA))
            .addSubkey(KeySpec.getBuilder(KeyType.XDH(XDHSpec._X25519), KeyFlag.ENCRYPT_COMMS, KeyFlag.ENCRYPT_STORAGE))
            .addSubkey(KeySpec.getBuilder(KeyType.EDDSA(EdDSACurve._Ed25519), KeyFlag.AUTHENTICATION))
            .addUserId("Ann Lee <ann@example.org>")
            .build()
        val cert = PGPainless.extractCertificate(secret)
        val card = OpenPgpCard(SoftCard())
        // The returned codes carry the PIN that signing and opening use below.
        val codes = ToToken(card).write(CardSecret.read(secret.encoded)!!.slots(null),
            "ann@example.org", "https://keys.example.org/ann", "en", "Lee<<Ann")
        // The signature slot holds the primary key's fingerprint, compared as lowercase hex.
        assertEquals(secret.publicKey.fingerprint.joinToString("") { "%02x".format(it) }, card.fingerprints().signature)

        val text = "signed on the card".toByteArray()
        // The signer is handed only the digest, and it verifies the PIN right before each card
        // signature.
        val signature = Sign.detached(text.inputStream(), cert, Signing.Signer { digest ->
            card.verifyForSigning(codes.pin)
            card.signDigest(digest)
        })
        val verifying = PGPainless.decryptAndOrVerify().onInputStream(text.inputStream()).withOptions(
            ConsumerOptions.get().addVerificationCert(cert).addVerificationOfDetachedSignatures(signature.inputStream()))
        // Reading the stream to its end is what lets the metadata report the verification.
        verifying.use { it.readBytes() }
        assertTrue(verifying.metadata.isVerifiedDetachedSignedBy(cert))
        assertEquals(1, card.signatureCount())

        val sealed = ByteArrayOutputStream()
        PGPainless.encryptAndOrSign().onOutputStream(sealed)
            .withOptions(ProducerOptions.encrypt(EncryptionOptions.get().addRecipient(cert)))
            .use { it.write(text) }
        val key = Decrypt.encryptionKey(cert)!!
        val waiting = Waiting(File(context.cacheDir, "waiting"))
        var ticket = ""
        // A local function, so that the same opening can run once before and once after the card
        // has answered.
        fun open() = PGPainless.decryptAndOrVerify().onInputStream(sealed.toByteArray().inputStream())
            .withOptions(ConsumerOptions.get().addCustomDecryptorFactory(Decrypt.opener(cert, key, waiting) { ticket = it }))
            .use { it.readBytes() }
        // The first run fails, and needsTheCard finds in its exception what the card must open.
        val asked = Decrypt.needsTheCard(assertThrows(Exception::class.java) { open() })!!
        val locked = Decrypt.unpick(asked.wrapped)
        card.verify(codes.pin)
        // The card turns the ephemeral point into a shared secret, and the session key derived
        // from it is stored under the ticket.
        waiting.answer(ticket, Decrypt.sessionKey(key, card.decipher(locked.ephemeral), locked))
        assertArrayEquals(text, open())
        // 300 bytes, each one its index cut to a byte, so the values wrap after 255.
        val challenge = ByteArray(300) { it.toByte() }
        // the authentication subkey, added last; its point is 0x40 then 32 bytes
        val authentication = (cert.publicKeys.asSequence().last().publicKeyPacket.key as EdDSAPublicBCPGKey)
            .encodedPoint.toByteArray().copyOfRange(1, 33)
        // The card's signature over the challenge must verify against the raw point of the
        // authentication subkey.
        assertTrue(Ed25519.verify(card.authenticate(challenge), 0, authentication, 0, challenge, 0, challenge.size))

        assertFalse(ToToken(card).inspect().blank)
        card.factoryReset()
        assertTrue(ToToken(card).inspect().blank)
        // A reset card is blank, has 3 PIN tries, 0 reset-code tries and 3 admin tries, and takes
        // the default PIN again.
        assertEquals(OpenPgpCard.Retries(3, 0, 3), card.retries())
        card.verify(OpenPgpCard.DEFAULT_PIN)
    }

    @Test
    fun wrongPinCountsDownThenBlocks() {
        // select() is called first, because in this test nothing else talks to the card before
        // verify.
        val card = OpenPgpCard(SoftCard()).apply { select() }
        for (left in 2 downTo 0) {
            // Each wrong PIN is refused as a wrong code, with the tries left going 2, then 1, then
            // 0.
            val refused = assertThrows(OpenPgpCard.CardRefused::class.java) { card.verify("000000") }
            assertTrue(refused.wrongCode)
            assertEquals(left, refused.left)
        }
        // With no tries left, even the right PIN is refused, with status word 6983 (authentication
        // method blocked).
        val blocked = assertThrows(OpenPgpCard.CardRefused::class.java) { card.verify(OpenPgpCard.DEFAULT_PIN) }
        assertEquals(0x6983, blocked.statusWord)
        assertTrue(card.retries().pinIsBlocked)
        // The admin code clears the block and sets a new PIN, which then verifies with all 3 tries
        // restored.
        card.unblockPin(OpenPgpCard.DEFAULT_ADMIN, "654321")
        card.verify("654321")
        assertEquals(3, card.retries().pin)
    }
}
