package org.velneto.foodjis.pgpid

import java.util.Date

import org.bouncycastle.openpgp.PGPPublicKey
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPSignature
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider

object CertSigs {

    data class Certifier(
        /** Certifying issuer's long key id, padded to 16 hex digits. */
        val keyId: String,
        /** Fingerprint of the certifier if it's in the store, else null. */
        val fingerprint: String?,
        /** Eid of the certifier if resolvable, else null. */
        val eid: String?,
        val email: String?,
        val name: String?,
        val created: Date,
        /** True if the issuer is the certified key itself (i.e. [keyId] is our own key). */
        val self: Boolean,
    )

    /**
     * Certifications over [ring]'s user IDs, keeping the newest per issuer; issuers whose newest signature
     * is a certification revocation are dropped. Self-signatures (issuer == our primary) are excluded when
     * [selfSigs] is false. Cross-references [store] to name the certifier.
     * [allUids] false => only the identity UID (see [identityUid]).
     */
    fun of(ring: PGPPublicKeyRing, store: CertStore, allUids: Boolean = true, selfSigs: Boolean = true): List<Certifier> {
        val primary = ring.publicKey ?: return emptyList()
        val cert = Cert.of(ring)
        val uids = if (allUids) cert.standingUserIds else listOfNotNull(identityUid(cert))
        // issuer keyId -> (creationTime, isSelf, isRevocation) — keep the newest per issuer.
        val certifiers = linkedMapOf<Long, Triple<Date, Boolean, Boolean>>()
        /**
         * This is built on first use, so a ring yielding no certifiers never indexes the store.
         */
        val byId = lazy { store.byKeyId() }
        for (uid in uids) {
            val sigs = primary.getSignaturesForID(uid) ?: continue
            for (sig in sigs) {
                // Only the primary key counts as self; a subkey issuer is looked up like anyone
                // else.
                val selfSig = sig.keyID == primary.keyID
                val known = if (selfSig) null else byId.value[sig.keyID]
                // Only self-signatures and issuers found in the store are verified. A signature
                // from an unknown issuer is kept unchecked, and one that fails to verify is
                // dropped entirely, so it never counts as an issuer's newest.
                if (selfSig || known != null) {
                    val signer = if (selfSig) primary else known?.getPublicKey(sig.keyID)
                    if (signer == null || !verifies(sig, uid, primary, signer)) continue
                }
                val prev = certifiers[sig.keyID]
                // The comparison is strict, so on equal creation times the signature seen first
                // wins. A same-second revocation does not displace an earlier-seen certification.
                if (prev == null || sig.creationTime.after(prev.first)) {
                    certifiers[sig.keyID] = Triple(sig.creationTime, selfSig, sig.signatureType == PGPSignature.CERTIFICATION_REVOCATION)
                }
            }
        }
        return certifiers.entries.asSequence()
            .filter { !it.value.third }
            .filter { selfSigs || !it.value.second }
            .map { (keyId, triple) ->
            val r = byId.value[keyId]
            val c = r?.let { Cert.of(it) }
            Certifier(
                keyId = "%016X".format(keyId),
                fingerprint = c?.fingerprint,
                eid = c?.eid,
                email = c?.primaryEmail ?: c?.emails?.firstOrNull(),
                name = c?.let { VCard.fullName(it) },
                created = triple.first,
                self = triple.second,
            )
        }.sortedByDescending { it.created }.toList()
    }

    private fun verifies(sig: PGPSignature, uid: String, primary: PGPPublicKey, signer: PGPPublicKey): Boolean =
        try {
            sig.init(BcPGPContentVerifierBuilderProvider(), signer)
            sig.verifyCertification(uid, primary)
        } catch (e: Exception) {
            // Any exception, such as an unsupported algorithm, counts as a failed verification.
            false
        }

    /** The identity UID: a user ID starting with `UID` that carries a valid eid, else the first user ID that carries a valid eid. */
    fun identityUid(cert: Cert): String? =
        cert.standingUserIds.firstOrNull { it.startsWith("UID") && Eid.of(it) != null }
            ?: cert.standingUserIds.firstOrNull { Eid.of(it) != null }
}
