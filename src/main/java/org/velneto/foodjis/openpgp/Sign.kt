package org.velneto.foodjis.openpgp

import java.io.InputStream
import java.io.OutputStream
import java.util.Date

import org.bouncycastle.bcpg.ArmoredOutputStream
import org.bouncycastle.bcpg.BCPGOutputStream
import org.bouncycastle.bcpg.OnePassSignaturePacket
import org.bouncycastle.openpgp.PGPLiteralData
import org.bouncycastle.openpgp.PGPLiteralDataGenerator
import org.bouncycastle.openpgp.PGPObjectFactory
import org.bouncycastle.openpgp.PGPPublicKey
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPSignature
import org.bouncycastle.openpgp.PGPSignatureGenerator
import org.bouncycastle.openpgp.PGPSignatureList
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator
import org.velneto.foodjis.pgpid.Signing
import org.pgpainless.PGPainless
import org.pgpainless.util.ArmorUtils

/**
 * Making OpenPGP signatures and wrapping them as detached, inline or clear-signed messages.
 *
 * The signature itself is made through [Signing.Builder], so the secret key never has to be here.
 */
object Sign {

    /**
     * The key of [ring] that signs: its first signing subkey, otherwise the primary key when
     * it can sign, otherwise `null`.
     */
    fun signingKey(ring: PGPPublicKeyRing): PGPPublicKey? {
        // A ring that cannot be inspected counts as having no signing key.
        val info = runCatching { PGPainless.inspectKeyRing(ring) }.getOrNull()
            ?: return null

        // The signing subkey where there is one, otherwise the primary key, but only when
        // the key ring is able to sign at all.
        return info.signingSubkeys.firstOrNull()
            ?: ring.publicKey.takeIf { info.isSigningCapable }
    }

    /**
     * Signs [data] with the signing key of [ring], the signature being made by [signer].
     *
     * @param at The signature creation time.
     * @return The binary signature, not armored.
     */
    fun detached(
        data: InputStream,
        ring: PGPPublicKeyRing,
        signer: Signing.Signer,
        at: Date = Date(),
        type: Int = PGPSignature.BINARY_DOCUMENT,
    ): ByteArray {
        // Thrown rather than returning null, so callers always get a signature or an exception.
        val key = signingKey(ring) ?: throw IllegalStateException("this certificate carries no key that signs")
        val generator = PGPSignatureGenerator(
            Signing.Builder(key.keyID, key.algorithm, signer),
        )

        // No private key is passed here. The signature is produced by the content signer built
        // from signer.
        generator.init(type, null)

        // The creation time goes into the hashed subpackets, the issuer key ID into the unhashed ones.
        PGPSignatureSubpacketGenerator().also { packets ->
            packets.setSignatureCreationTime(false, at)
            // Only hashed subpackets are covered by the signature. This keeps the creation time
            // protected, while the issuer key ID can change without breaking it.
            generator.setHashedSubpackets(packets.generate())
        }

        PGPSignatureSubpacketGenerator().also { packets ->
            packets.setIssuerKeyID(false, key.keyID)
            generator.setUnhashedSubpackets(packets.generate())
        }

        val buffer = ByteArray(8192)
        while (true) {
            val read = data.read(buffer)
            // read returns -1 at end of stream. With a non-empty buffer it never returns 0.
            if (read <= 0) break
            generator.update(buffer, 0, read)
        }

        return generator.generate().encoded
    }

    /**
     * The first signature in [raw], ASCII-armored.
     */
    fun armored(raw: ByteArray): ByteArray {
        val list = PGPObjectFactory(raw, BcKeyFingerprintCalculator()).nextObject()
        // Only the first object is parsed. Anything but a signature list throws
        // IllegalArgumentException.
        require(list is PGPSignatureList) { "these bytes are not a signature" }

        // Any signatures after the first are dropped.
        return ArmorUtils.toAsciiArmoredString(list[0]).toByteArray()
    }

    /**
     * The first signature in [raw].
     */
    fun read(raw: ByteArray): PGPSignature {
        val list = PGPObjectFactory(raw, BcKeyFingerprintCalculator()).nextObject()
        require(list is PGPSignatureList) { "these bytes are not a signature" }

        return list[0]
    }

    /**
     * The canonical text form for signing: CRLF line endings and no trailing spaces or tabs
     * on any line.
     */
    fun canonical(data: InputStream): ByteArray = String(data.readBytes())
        .split("\r\n", "\n", "\r")
        .joinToString("\r\n") { it.trimEnd(' ', '\t') }
        .toByteArray()

    /**
     * Writes [data] together with [signature] as one signed message into [into].
     *
     * @param armored Whether the message is ASCII-armored.
     */
    fun inline(
        data: InputStream,
        into: OutputStream,
        signature: ByteArray,
        armored: Boolean,
        at: Date = Date(),
    ) {
        val out = if (armored) ArmoredOutputStream(into) else into

        val packets = BCPGOutputStream(out)
        within(packets, data, read(signature), at)

        // Flushed, not closed, so a plain into stays open for the caller. Closing the armored
        // stream writes its footer.
        packets.flush()

        if (armored) out.close()
    }

    /**
     * Writes [text] as a clear-signed message with [signature] into [into].
     */
    fun cleartext(
        text: ByteArray,
        into: OutputStream,
        signature: ByteArray,
    ) {
        val signature = read(signature)

        val armored = ArmoredOutputStream(into)

        // The armor header names the signature's own hash algorithm, which a verifier uses to hash
        // the text.
        armored.beginClearText(signature.hashAlgorithm)

        armored.write(text)
        // This ends the last text line before the signature armor starts.
        armored.write('\n'.code)

        // This switches back to armored output, so the signature packet below is base64-encoded.
        armored.endClearText()

        BCPGOutputStream(armored).use { closing ->
            signature.encode(closing)
        }

        armored.close()
    }

    /**
     * Writes a one-pass signature packet, [data] as a binary literal data packet, and then
     * [signature] into [packets].
     */
    internal fun within(
        packets: BCPGOutputStream,
        data: InputStream,
        signature: PGPSignature,
        at: Date,
    ) {
        // The fields are copied from signature so that a reader can start hashing before the
        // literal data it covers.
        OnePassSignaturePacket(
            signature.signatureType,
            signature.hashAlgorithm,
            signature.keyAlgorithm,
            signature.keyID,
            false,
        ).encode(packets)

        // The literal data has an empty file name and at as its time. It is written in 8192-byte
        // partial packets, so its length need not be known. Closing it ends the packet before the
        // signature is written.
        PGPLiteralDataGenerator().open(
            packets,
            PGPLiteralData.BINARY,
            "",
            at,
            ByteArray(8192),
        ).use { data.copyTo(it) }

        // The signature follows the data, closing the one-pass signature opened above.
        signature.encode(packets)
    }
}
