package org.velneto.foodjis.openpgp

import java.io.InputStream
import java.io.OutputStream
import java.security.SecureRandom
import java.util.Date
import org.bouncycastle.bcpg.ArmoredOutputStream
import org.bouncycastle.bcpg.BCPGOutputStream
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator
import org.bouncycastle.openpgp.PGPLiteralData
import org.bouncycastle.openpgp.PGPLiteralDataGenerator
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator

/**
 * Locking a byte stream for whoever the user has named.
 *
 * One stream in, one stream out, its recipients, and whether signed and
 * armored.
 */
object Encrypt {

    private const val BUFFER = 64 * 1024

    /** The cipher the data itself is sealed with. */
    private const val CIPHER = SymmetricKeyAlgorithmTags.AES_256

    /**
     * Seal a stream for its recipients.
     *
     * @param data the open thing
     * @param into the sealed one; closed at the end only when armored
     * @param to who may open it; at least one
     * @param armored ASCII armored, or binary
     * @param signature a signature over the data to carry along, if any
     * @param at the time written into the literal data
     */
    fun sealed(
        data: InputStream,
        into: OutputStream,
        to: List<PGPPublicKeyRing>,
        armored: Boolean,
        signature: ByteArray? = null,
        at: Date = Date(),
    ) {
        require(to.isNotEmpty()) { "a message must be locked for somebody" }
        // The signature is read before anything is written, so a bad one fails with the output
        // untouched.
        val storedSignature = signature?.let { Sign.read(it) }
        val enc = PGPEncryptedDataGenerator(
            BcPGPDataEncryptorBuilder(CIPHER)
                .setWithIntegrityPacket(true)
                .setSecureRandom(SecureRandom()),
        )
        // A recipient with no locking key fails the whole call before any byte reaches into.
        to.forEach { certificate ->
            val key = Decrypt.encryptionKey(certificate)
                ?: throw IllegalArgumentException("a recipient has no key that locks")
            enc.addMethod(BcPublicKeyKeyEncryptionMethodGenerator(key))
        }
        val sink = if (armored) ArmoredOutputStream(into) else into
        // Closing the sealed stream finishes the encrypted packet and its integrity packet, which
        // must happen before the armor is closed below.
        enc.open(sink, ByteArray(BUFFER)).use { sealed ->
            val writer = BCPGOutputStream(sealed)
            if (storedSignature != null) {
                Sign.within(writer, data, storedSignature, at)
            } else {
                // With no signature, the data goes straight into a binary literal packet with no
                // file name.
                PGPLiteralDataGenerator()
                    .open(writer, PGPLiteralData.BINARY, "", at, ByteArray(BUFFER))
                    .use { target -> data.copyTo(target) }
            }
            // The packet writer is flushed so that everything it holds reaches the sealed stream
            // before that stream closes.
            writer.flush()
        }
        // The armor is ours to close; the caller's stream is not.
        if (armored) sink.close()
    }

}
