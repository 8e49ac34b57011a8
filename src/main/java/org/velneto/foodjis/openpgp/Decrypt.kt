package org.velneto.foodjis.openpgp

import java.security.MessageDigest
import org.bouncycastle.bcpg.ECDHPublicBCPGKey
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.engines.RFC3394WrapEngine
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.openpgp.PGPPublicKey
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.operator.PGPPad
import org.bouncycastle.openpgp.operator.RFC6637Utils
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator
import org.velneto.foodjis.pgpid.Signing
import org.pgpainless.PGPainless
import org.pgpainless.algorithm.EncryptionPurpose
import org.pgpainless.decryption_verification.CustomPublicKeyDataDecryptorFactory
import org.pgpainless.decryption_verification.HardwareSecurity
import org.pgpainless.key.SubkeyIdentifier

/**
 * The card's step of an OpenPGP message: unlocking an ECDH session key with a
 * shared secret the card computed.
 *
 * The symmetric half from there on is ordinary PGPainless.
 */
object Decrypt {

    /**
     * The first key of a certificate that can lock messages, or `null` when
     * there is none or the certificate cannot be read.
     */
    fun encryptionKey(ring: PGPPublicKeyRing): PGPPublicKey? = runCatching {
        PGPainless.inspectKeyRing(ring)
            .getEncryptionSubkeys(EncryptionPurpose.ANY)
            .firstOrNull()
    }.getOrNull()

    /**
     * Split ECDH session key data into the ephemeral point (an MPI with its
     * two-byte bit length) and the wrapped key (with its one-byte length).
     */
    fun unpick(sessionKeyData: ByteArray): Locked {
        // The first two bytes are the point's length in bits, rounded up to whole bytes: 0x01 0x07
        // is 263 bits, so (263 + 7) / 8 = 33 bytes.
        val pointLength = ((((sessionKeyData[0].toInt() and 0xff) shl 8) or (sessionKeyData[1].toInt() and 0xff)) + 7) / 8
        val pointEnd = pointLength + 2
        // With a 33-byte point, the point is bytes 2 to 34, the key length is byte 35, and the
        // wrapped key starts at byte 36.
        val ephemeral = sessionKeyData.copyOfRange(2, pointEnd)
        val keyLength = sessionKeyData[pointEnd].toInt() and 0xff
        val keyStart = pointLength + 3
        return Locked(ephemeral, sessionKeyData.copyOfRange(keyStart, keyLength + keyStart))
    }

    /**
     * The session key, unwrapped with the key derived from the card's shared
     * secret as RFC 6637 writes it down.
     *
     * @param key the ECDH subkey the message was locked for
     * @param shared the shared secret the card computed
     * @param locked the parts of the session key data
     */
    fun sessionKey(key: PGPPublicKey, shared: ByteArray, locked: Locked): ByteArray {
        // Only ECDH keys carry the hash and wrapping cipher the derivation needs; any other key is
        // turned away before the secret is used.
        val ecdh = key.publicKeyPacket.key as? ECDHPublicBCPGKey
            ?: throw IllegalArgumentException("this key is not one a card opens messages with")
        val material = RFC6637Utils.createUserKeyingMaterial(key.publicKeyPacket, BcKeyFingerprintCalculator())
        val wrappingKey = derive(
            shared,
            material!!,
            ecdh.hashAlgorithm.toInt(),
            sizeOf(ecdh.symmetricKeyAlgorithm.toInt()),
        )
        val engine = RFC3394WrapEngine(AESEngine.newInstance())
        // false puts the RFC 3394 engine into unwrapping.
        engine.init(false, KeyParameter(wrappingKey))
        // The unwrapped block still carries the padding added when the message was sealed; it is
        // stripped here.
        return PGPPad.unpadSessionData(engine.unwrap(locked.key, 0, locked.key.size))
    }

    /**
     * The opener for a [Waiting], which keeps the value between the lives of
     * this process.
     *
     * The card is asked once for the whole message; every later request is
     * answered from what was taken then.
     *
     * @param key the subkey the card is spoken for with
     * @param waiting who keeps the value between this process's two lives
     * @param named told the name under which the keeper holds the value
     */
    fun opener(
        certificate: PGPPublicKeyRing,
        key: PGPPublicKey,
        waiting: Waiting,
        named: (String) -> Unit = {},
    ): CustomPublicKeyDataDecryptorFactory {
        var shared: ByteArray? = null
        return opener(certificate, key) { wrapped ->
            val id = waiting.keep(wrapped)
            named(id)
            // The first value taken is held for the rest of this opener's life, so the keeper is
            // read at most once successfully.
            val held = shared ?: waiting.take(id)?.also { shared = it }
            // The session key data travels in the error, so the card can be asked about it and the
            // message opened again.
            held ?: throw NeedsTheCard(key.keyID, wrapped)
        }
    }

    /**
     * The opener that hands the session key data of this subkey to [unwrap].
     *
     * @param unwrap turns the session key data into the session key
     */
    fun opener(
        certificate: PGPPublicKeyRing,
        key: PGPPublicKey,
        unwrap: (ByteArray) -> ByteArray,
    ): CustomPublicKeyDataDecryptorFactory =
        HardwareSecurity.HardwareDataDecryptorFactory(
            SubkeyIdentifier(certificate, key.keyID),
        ) { _, _, sessionKeyData ->
            unwrap(sessionKeyData!!)
        }

    /**
     * The first [NeedsTheCard] in this error's chain of causes, or `null`.
     */
    fun needsTheCard(wrong: Throwable): NeedsTheCard? {
        var here: Throwable? = wrong
        while (here != null) {
            // Libraries may wrap this error in their own, so the whole chain of causes is
            // searched.
            if (here is NeedsTheCard) return here
            here = here.cause
        }
        return null
    }

    private fun derive(shared: ByteArray, material: ByteArray, hash: Int, size: Int): ByteArray {
        val digest = MessageDigest.getInstance(Signing.nameOf(hash))
        // The single round of the KDF: a 32-bit counter of 1, then Z, then the parameters.
        digest.update(byteArrayOf(0, 0, 0, 1))
        digest.update(shared)
        digest.update(material)
        // The digest is cut to the cipher's key size, keeping for example 16 of SHA-256's 32 bytes
        // for AES-128.
        return digest.digest().copyOf(size)
    }

    /** Key size in bytes of the AES variant with this OpenPGP algorithm id. */
    private fun sizeOf(algorithm: Int): Int = when (algorithm) {
        SymmetricKeyAlgorithmTags.AES_128 -> 16
        SymmetricKeyAlgorithmTags.AES_192 -> 24
        SymmetricKeyAlgorithmTags.AES_256 -> 32
        else -> throw IllegalArgumentException("wrapping cipher $algorithm is not one of ours")
    }

    /**
     * The message cannot be opened before the card has answered.
     *
     * @param keyId of the subkey that was being opened
     * @param wrapped the session key data the card is to be asked about
     */
    class NeedsTheCard(val keyId: Long, val wrapped: ByteArray) :
        RuntimeException("this message waits for the card")

    /**
     * The parts of ECDH session key data.
     *
     * @param ephemeral the sender's ephemeral point
     * @param key the wrapped session key
     */
    class Locked(val ephemeral: ByteArray, val key: ByteArray)
}
