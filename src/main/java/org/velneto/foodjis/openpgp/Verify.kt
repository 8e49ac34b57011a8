package org.velneto.foodjis.openpgp

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.Date

import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.velneto.foodjis.pgpid.Cert
import org.pgpainless.PGPainless
import org.pgpainless.decryption_verification.ConsumerOptions
import org.pgpainless.decryption_verification.CustomPublicKeyDataDecryptorFactory
import org.pgpainless.util.Passphrase

/**
 * Decrypts and/or verifies a message in a single pass, with *all* given certs loaded as
 * verification candidates, and reduces the outcome to one [Verdict]:
 *
 *  - a verified signature → [Verdict.Signed]: the signer's key id, its user ids, and whether the
 *    caller [confirmed] the signer;
 *  - a rejected signature whose signer key is among the candidates → [Verdict.Broken];
 *  - a rejected signature whose signer key is not among the candidates → [Verdict.SignerUnknown];
 *  - no signature at all → [Verdict.Unsigned].
 */
object Verify {

    /** The outcome of a verify pass. */
    sealed interface Verdict {
        /** A verified signature. [confirmed]: the caller already knows this signer. */
        data class Signed(
            val keyId: Long,
            val primaryUserId: String?,
            val userIds: List<String>,
            val confirmed: Boolean,
            val fingerprint: String? = null,
            val at: Date? = null,
        ) : Verdict

        /** A rejected signature whose signer is not among the candidates. */
        data class SignerUnknown(val keyId: Long) : Verdict

        /** No signature at all. */
        object Unsigned : Verdict

        /** A rejected signature whose signer is one of the candidates. */
        object Broken : Verdict
    }

    /**
     * Decrypt (and verify any signature) in one pass, writing the recovered plaintext to [into].
     *
     * @param candidates certs fed as verification candidates so whoever signed can be named.
     * @param detached a detached signature to verify, if any.
     * @param confirmed does the caller already know this signer?
     * @param openers custom decryptor factories to try.
     * @param passphrases passphrases to try for decryption.
     * @param plain treat the input as non-OpenPGP data.
     */
    fun read(
        from: InputStream,
        into: OutputStream,
        candidates: List<PGPPublicKeyRing>,
        detached: ByteArray? = null,
        confirmed: (PGPPublicKeyRing) -> Boolean = { false },
        openers: List<CustomPublicKeyDataDecryptorFactory> = emptyList(),
        passphrases: List<String> = emptyList(),
        plain: Boolean = false,
    ): Verdict {
        val options = ConsumerOptions().also { opts ->
            for (c in candidates) opts.addVerificationCert(c)
            detached?.let { opts.addVerificationOfDetachedSignatures(ByteArrayInputStream(it)) }
            for (o in openers) opts.addCustomDecryptorFactory(o)
            for (p in passphrases) opts.addDecryptionPassphrase(Passphrase.fromPassword(p))
            if (plain) opts.forceNonOpenPgpData()
        }
        val consumed = PGPainless.decryptAndOrVerify()
            .onInputStream(from)
            .withOptions(options)
        // The whole stream is drained and closed before any verdict, so the plaintext is written
        // to [into] even when the result is Broken or SignerUnknown.
        consumed.use { stream -> stream.copyTo(into) }
        // The metadata is read once the stream has been closed.
        val meta = consumed.metadata

        // Only the first verified signature that has a signing key is reported; any further
        // signers are ignored.
        val signature = meta.verifiedSignatures.firstOrNull { it.signingKey != null }
        if (signature != null) {
            // This is the signer cert's primary key id, not the id of the subkey that signed, so
            // it is matched against each candidate's primary key below.
            val id = signature.signingKey!!.primaryKeyId
            val signerCert = candidates.firstOrNull { it.publicKey.keyID == id }
            // When `Cert.of` cannot parse the signer's cert, its user ids and fingerprint are omitted.
            val cert = signerCert?.let { runCatching { Cert.of(it) }.getOrNull() }
            // The [confirmed] callback runs only when a candidate cert matched. With no match,
            // confirmed is false and no user ids are given.
            return Verdict.Signed(
                keyId = id,
                primaryUserId = cert?.userIds?.firstOrNull(),
                userIds = cert?.standingUserIds ?: emptyList(),
                confirmed = signerCert != null && confirmed(signerCert),
                fingerprint = cert?.fingerprint,
                at = signature.signature.creationTime,
            )
        }

        // No verified signature: decide whether a rejected one came from a signer we hold.
        val rejected = meta.rejectedInlineSignatures + meta.rejectedDetachedSignatures
        // Only the first rejected signature counts, and inline ones come before detached ones.
        // With no rejection, or one without a readable signature, the result is Unsigned.
        val signer = rejected.firstOrNull()
            ?.signatureVerification?.signature?.keyID
            ?: return Verdict.Unsigned
        // Unlike the primary-key match above, getPublicKey also finds subkeys, so a bad signature
        // from a held subkey gives Broken.
        return if (candidates.any { it.getPublicKey(signer) != null }) Verdict.Broken
        else Verdict.SignerUnknown(signer)
    }
}
