/*
 * Chooses one image from the primary key's user attributes. walk records each attribute that
 * carries image data, along with its position, the creation time of its latest self-certification
 * from latestSelfCertification, and whether that signature is a revocation. of sorts these records
 * and returns the bytes of the first one that is not revoked.
 */
package org.velneto.foodjis.pgpid

import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPSignature
import org.bouncycastle.openpgp.PGPUserAttributeSubpacketVector

object Avatar {

    const val JPEG = 1

    /**
     * These are the signature types that count as a self-certification of an attribute, in
     * addition to CERTIFICATION_REVOCATION, which latestSelfCertification also considers.
     */
    private val CERTIFICATIONS = setOf(
        PGPSignature.DEFAULT_CERTIFICATION,
        PGPSignature.NO_CERTIFICATION,
        PGPSignature.CASUAL_CERTIFICATION,
        PGPSignature.POSITIVE_CERTIFICATION
    )

    /**
     * The image of the cert's user attributes with the most recent self-signature, or null if
     * there is none or that self-signature is a revocation.
     */
    fun of(ring: PGPPublicKeyRing): ByteArray? {
        // Revoked images sort last, so a revoked image is skipped whenever any live one exists,
        // and null comes back only when there are no images or all of them are revoked. Example:
        // live images certified at 100 and 200 ms put the 200 one first.
        return walk(ring)
            .sortedWith(
                compareBy(
                    { it.revoked }, // live ones first
                    { -it.created }, // then the most recently self-certified
                    { it.at } // ties broken by position - deterministic
                )
            )
            .firstOrNull()
            ?.takeIf { !it.revoked }
            ?.bytes
    }

    /**
     * created is 0 when no self-certification was found, so such an image sorts after any dated
     * live image.
     */
    private data class Image(
        val at: Int,
        val bytes: ByteArray,
        val created: Long,
        val revoked: Boolean
    )

    private fun walk(ring: PGPPublicKeyRing): List<Image> {
        val key = ring.getPublicKey() ?: return emptyList()
        val out = ArrayList<Image>()
        var at = 0

        val attrs = key.getUserAttributes() ?: return emptyList()
        while (attrs.hasNext()) {
            val attr = attrs.next()

            // Attributes with no image data, or with empty data, are skipped but still advance at,
            // so at stays the attribute's index among all of them.
            val jpeg = attr
                ?.getImageAttribute()
                ?.takeIf { it.imageData?.isNotEmpty() == true }
                ?.imageData

            if (jpeg == null) {
                at++
                continue
            }

            val selfSig = latestSelfCertification(ring, attr)
            out += Image(
                at = at++,
                bytes = jpeg,
                created = selfSig?.creationTime?.time ?: 0L,
                revoked = selfSig?.signatureType == PGPSignature.CERTIFICATION_REVOCATION // latest self-signature revokes the attribute
            )
        }

        return out
    }

    private fun latestSelfCertification(
        ring: PGPPublicKeyRing,
        attr: PGPUserAttributeSubpacketVector
    ): PGPSignature? {
        val key = ring.getPublicKey() ?: return null
        val sigs = key.getSignaturesForUserAttribute(attr) ?: return null
        var best: PGPSignature? = null

        while (sigs.hasNext()) {
            val sig = sigs.next()
            if (sig.keyID != key.keyID) continue // someone else's certification

            val isCert = sig.signatureType == PGPSignature.CERTIFICATION_REVOCATION
                        || sig.signatureType in CERTIFICATIONS

            if (!isCert) continue

            // Testing not-before rather than after lets a later signature with an equal creation
            // time replace the earlier one.
            if (best == null || !sig.creationTime.before(best.creationTime)) {
                best = sig
            }
        }

        return best
    }

    /** Checks for the JPEG start-of-image marker. */
    fun isJpeg(bytes: ByteArray): Boolean =
        bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()
}
