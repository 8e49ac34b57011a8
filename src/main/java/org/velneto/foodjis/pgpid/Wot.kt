package org.velneto.foodjis.pgpid

import java.util.Locale
import org.bouncycastle.openpgp.PGPPublicKey
import org.bouncycastle.openpgp.PGPPublicKeyRing

/**
 * The web of trust of [store], seen from [anchor] with the user's [credits].
 *
 * The anchor is certified. A cert is certified when one of the uids asked about carries a live
 * certification ([CertSigs]) from the anchor, from one certified key with credit [Credit.FULL], or
 * from three certified keys with credit [Credit.MARGINAL]. A key with credit [Credit.NEVER], or
 * none, counts for nothing. Only certs held in the store are seen.
 */
class Wot private constructor(
    private val store: CertStore,
    private val anchor: String?,
    private val credits: Map<String, Credit>,
) : Cert.Trust {

    /**
     * The introducers — keys with credit FULL or MARGINAL, neither broken, revoked nor expired — that
     * are themselves certified.
     */
    private val introducers: Set<String> by lazy {
        if (anchor == null) return@lazy emptySet()
        val candidates = credits.filterValues { it == Credit.FULL || it == Credit.MARGINAL }.keys
            .filter { it != anchor }
            .mapNotNull { fp ->
                store.get(fp)?.takeIf { Cert.of(it).validity == Validity.UNCERTIFIED }?.let { fp to certifiers(it) }
            }
        // Each pass certifies the introducers the ones found so far vouch for, until none is added.
        val found = mutableSetOf<String>()
        do {
            val added = candidates.filter { (fp, by) -> fp !in found && enough(by, found) }
            added.forEach { found.add(it.first) }
        } while (added.isNotEmpty())
        found
    }

    override fun isCertified(fingerprint: String, userIds: List<String>): Boolean {
        val fp = fingerprint.uppercase(Locale.ROOT)
        if (anchor == null) return false
        if (fp == anchor) return true
        if (userIds.isEmpty()) return false
        val ring = store.get(fp) ?: return false
        return enough(certifiers(only(ring, userIds)), introducers - fp)
    }

    /** Whether certifiers [by] suffice, [certified] being the introducers already certified. */
    private fun enough(by: Set<String>, certified: Set<String>): Boolean {
        if (anchor in by) return true
        val vouching = by.filter { it in certified }.map { credits[it] }
        return Credit.FULL in vouching || vouching.count { it == Credit.MARGINAL } >= 3
    }

    /** The fingerprints of the held keys with a live certification on [ring]'s standing uids. */
    private fun certifiers(ring: PGPPublicKeyRing): Set<String> =
        CertSigs.of(ring, store, selfSigs = false).mapNotNull { it.fingerprint?.uppercase(Locale.ROOT) }.toSet()

    /** [ring] with only the user ids in [userIds] left on its primary key. */
    private fun only(ring: PGPPublicKeyRing, userIds: List<String>): PGPPublicKeyRing {
        var key = ring.publicKey
        val others = key.userIDs.asSequence().filter { it !in userIds }.toList()
        if (others.isEmpty()) return ring
        for (uid in others) key = PGPPublicKey.removeCertification(key, uid) ?: key
        return PGPPublicKeyRing.insertPublicKey(ring, key)
    }

    companion object {
        /** The web of trust of [store] seen from the [anchor] fingerprint, with [credits] by fingerprint. */
        fun seenFrom(store: CertStore, anchor: String?, credits: Map<String, Credit>): Wot =
            Wot(
                store,
                anchor?.uppercase(Locale.ROOT),
                credits.mapKeys { it.key.uppercase(Locale.ROOT) },
            )
    }
}
