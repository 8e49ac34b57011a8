package org.velneto.foodjis.openpgp

import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import kotlin.text.Charsets

import org.bouncycastle.openpgp.PGPCompressedData
import org.bouncycastle.openpgp.PGPEncryptedDataList
import org.bouncycastle.openpgp.PGPMarker
import org.bouncycastle.openpgp.PGPObjectFactory
import org.bouncycastle.openpgp.PGPOnePassSignatureList
import org.bouncycastle.openpgp.PGPPBEEncryptedData
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData
import org.bouncycastle.openpgp.PGPSignatureList
import org.bouncycastle.openpgp.PGPUtil
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator

/**
 * Looks at OpenPGP messages and signatures from the outside, without any key.
 */
object Envelope {

    /**
     * The key IDs an encrypted message is sealed to and whether a password opens it too,
     * or `null` when [message] is not an encrypted message.
     */
    fun outside(message: ByteArray): Outside? {
        // Any parse failure gives null rather than an exception, so bytes that are not OpenPGP at
        // all just read as "not an encrypted message".
        return runCatching {
            // Marker packets are skipped. Only the first other object decides, and anything but an
            // encrypted data list gives null.
            val factory = PGPObjectFactory(
                PGPUtil.getDecoderStream(ByteArrayInputStream(message)),
                BcKeyFingerprintCalculator(),
            )
            (generateSequence { factory.nextObject() }
                .firstOrNull { it !is PGPMarker } as? PGPEncryptedDataList)
                ?.encryptedDataObjects
                ?.asSequence()
                ?.toList()
                ?.let { enclosed ->
                    Outside(
                        enclosed.filterIsInstance<PGPPublicKeyEncryptedData>().map { it.keyID },
                        enclosed.any { part -> part is PGPPBEEncryptedData },
                    )
                }
        }.getOrNull()
    }

    /**
     * The key IDs a message is encrypted to, or `null` when it is not an encrypted message.
     */
    fun recipients(message: ByteArray): List<Long>? = outside(message)?.keyIds

    /**
     * The key IDs a message is encrypted to, and whether it can also be opened with a password.
     */
    class Outside(val keyIds: List<Long>, val byPassword: Boolean)

    /**
     * Whether [signature] is a detached signature. A clear-signed message is not one.
     */
    fun isDetached(signature: ByteArray): Boolean = runCatching {
        // A clear-signed message carries a signature block as well.
        !String(signature, Charsets.ISO_8859_1).contains(SIGNED_BEGIN) && run {
            val factory = PGPObjectFactory(
                PGPUtil.getDecoderStream(ByteArrayInputStream(signature)),
                BcKeyFingerprintCalculator(),
            )

            // Only the first object that is not a marker counts. A parse error gives false through
            // getOrDefault, so junk never reads as a signature.
            generateSequence { factory.nextObject() }
                .firstOrNull { it !is PGPMarker } is PGPSignatureList
        }
    }.getOrDefault(false)

    /**
     * The armored detached signature within [text], or `null` when there is none or
     * [text] is clear-signed.
     */
    fun detachedIn(text: String): String? {
        // A clear-signed message also holds a signature block, so it is turned away before that
        // block could be found.
        if (text.contains(SIGNED_BEGIN)) return null

        val from = text.indexOf(SIGNATURE_BEGIN, 0).takeIf { it >= 0 } ?: return null
        // The footer is searched from the header onward, so a footer that comes before the header
        // is never paired with it. Only the first block is taken.
        val to = text.indexOf(SIGNATURE_END, from).takeIf { it >= 0 } ?: return null

        // The slice keeps the footer and is parsed back through isDetached, so a block whose
        // content does not parse gives null.
        return text
            .substring(from, to + SIGNATURE_END.length)
            .takeIf { isDetached(it.toByteArray()) }
    }

    /**
     * @return The clear-signed message within [text], up to the end of its signature, or `null`.
     */
    fun clearSignedIn(text: String): String? {
        val from = text.indexOf(SIGNED_BEGIN, 0).takeIf { it >= 0 } ?: return null
        // Everything from the signed-message header to the first signature footer after it is
        // kept, footer included.
        val to = text.indexOf(SIGNATURE_END, from).takeIf { it >= 0 } ?: return null

        return text.substring(from, to + SIGNATURE_END.length)
    }

    /**
     * @return Whether [message] starts with a one-pass signature, directly or inside compressed data.
     */
    fun isSigned(message: ByteArray): Boolean = runCatching {
        val factory = PGPObjectFactory(
            PGPUtil.getDecoderStream(ByteArrayInputStream(message)),
            BcKeyFingerprintCalculator(),
        )
        // Empty input has no first object, and null is not a one-pass signature list, so it gives
        // false.
        generateSequence { factory.nextObject() }
            .filterNot { it is PGPMarker }
            .firstOrNull()
            .let { first ->

                val inner = if (first is PGPCompressedData) {
                    // Only one level of compression is opened, and only the first object inside it
                    // is looked at.
                    PGPObjectFactory(first.dataStream, BcKeyFingerprintCalculator()).nextObject()
                } else {
                    first
                }

                inner is PGPOnePassSignatureList
            }
    }.getOrDefault(false)

    /**
     * Armor header and footer lines.
     */
    const val SIGNED_BEGIN = "-----BEGIN PGP SIGNED MESSAGE-----"
    const val SIGNATURE_BEGIN = "-----BEGIN PGP SIGNATURE-----"
    const val SIGNATURE_END = "-----END PGP SIGNATURE-----"

    const val BEGIN = "-----BEGIN PGP MESSAGE-----"
    const val END = "-----END PGP MESSAGE-----"

    /**
     * @return The ASCII-armored message within [text], or `null`.
     */
    fun armorIn(text: String): String? {
        // A footer before the header is ignored, because the footer search starts at the header.
        // Only the first armored message is returned.
        val from = text.indexOf(BEGIN, 0).takeIf { it >= 0 } ?: return null
        val to = text.indexOf(END, from).takeIf { it >= 0 } ?: return null

        return text.substring(from, to + END.length)
    }

    /**
     * @return [bytes] as text when they are valid UTF-8 without control characters other
     *         than line breaks, tabs and form feeds; `null` otherwise.
     */
    fun asText(bytes: ByteArray): String? {
        // REPORT makes invalid UTF-8 throw instead of being replaced with U+FFFD. The exception
        // turns into null.
        val text = runCatching {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString()
        }.getOrNull() ?: return null

        // Any other control character means the bytes are binary.
        val likeText = text.all { !it.isISOControl() || it in "\n\r\t\u000C" }
        // Empty bytes give an empty string, not null, because all is true on an empty string.
        return text.takeIf { likeText }
    }
}
