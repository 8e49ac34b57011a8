/*
 * Builds an immutable summary of an OpenPGP public key ring as PGPainless sees it at a chosen
 * moment: its user IDs, addresses, an Eid, its dates and a single validity verdict. Every instance
 * comes from `of`, which wraps most library lookups so that a lookup that throws yields null or
 * empty instead of failing the whole build. A Broken reason, once found, forces BROKEN. Otherwise
 * revocation, then explicit expiry, then the lent lifetime, then the optional Trust callback
 * decide the verdict, in that order. `defaultLent` is a shared default used whenever a caller
 * passes no lent value.
 */
package org.velneto.foodjis.pgpid

import java.util.Date

import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.pgpainless.PGPainless
import org.pgpainless.key.info.KeyRingInfo

class Cert private constructor(
    val ring: PGPPublicKeyRing,
    val fingerprint: String,
    val eid: String?,
    val emails: List<String>,
    val primaryEmail: String?,
    val userIds: List<String>,
    val standingUserIds: List<String>,
    val validity: Validity,
    val brokenBecause: Broken?,
    val created: Date,
    val expires: Date?,
    val revoked: Date?,
) {

    /**
     * Consulted only when no break, revocation or expiry applies, and given the fingerprint text
     * and the user IDs chosen as certifying.
     */
    fun interface Trust {
        fun isCertified(fingerprint: String, userIds: List<String>): Boolean
    }

    companion object {
        /**
         * `of` reads this as its default argument on each call, so a change affects later calls,
         * and volatile makes a write from one thread visible to the others.
         */
        @Volatile
        var defaultLent: AutoExpire? = null

        // True when a key without expiration date is older than the allowed lifetime.
        fun lentLapsed(created: Date?, lent: AutoExpire?, now: Date): Boolean =
            created != null && lent != null && now.time - created.time > lent.days * 86_400_000L

        private val bracketed = Regex("<([^<>@\\s]+@[^<>@\\s]+\\.[^<>@\\s]+)>")

        private fun <T> valueOrNull(block: () -> T?): T? = runCatching { block() }.getOrNull()

        /**
         * A certification lookup that throws counts as unflagged rather than aborting the search.
         */
        private fun flaggedUserId(
            info: KeyRingInfo,
            standing: List<String>,
        ): String? = standing.firstOrNull { uid ->
            runCatching { info.getLatestUserIdCertification(uid)?.hashedSubPackets?.isPrimaryUserID }
                .getOrNull() == true
        }

        private fun addressIn(uid: String): String? {
            bracketed.find(uid)?.let { return it.groupValues[1] }
            val trimmed = uid.trim()
            return if (!trimmed.contains(' ') && !trimmed.contains(':') &&
                bracketed.matches("<$trimmed>")
            ) trimmed else null
        }

        fun of(
            ring: PGPPublicKeyRing,
            now: Date = Date(),
            trust: Trust? = null,
            checkEid: Boolean = false,
            lent: AutoExpire? = defaultLent,
        ): Cert {
            val info = PGPainless.inspectKeyRing(ring, now)
            val allUserIds = valueOrNull { info.userIds }.orEmpty()
            // Falls back to valid-and-expired IDs when none are currently valid, so an expired key
            // still reports its addresses.
            val standing = valueOrNull { info.validUserIds }?.takeIf { it.isNotEmpty() }
                ?: valueOrNull { info.validAndExpiredUserIds }.orEmpty()
            // Eids may come from any user ID, but only when no ID stands.
            val idPool = standing.ifEmpty { allUserIds }
            val eids = idPool.mapNotNull { Eid.of(it) }.distinct()
            val emails = standing.mapNotNull { addressIn(it) }.distinct()
            // A failing revocation lookup is treated as not revoked.
            val revoked = valueOrNull { info.revocationState }?.let { !it.isNotRevoked } ?: false
            val expiration = runCatching { info.primaryKeyExpirationDate }.getOrNull()
            val fingerprint = info.fingerprint.toString()
            // When checkEid is set, this ID alone is handed to Trust, so certification is judged
            // on the Eid-bearing ID rather than on every standing one.
            val eidUid = standing.firstOrNull { it.startsWith("UID") && Eid.of(it) != null }
                ?: standing.firstOrNull { Eid.of(it) != null }
            val certifyingUids = if (checkEid) listOfNotNull(eidUid) else standing

            // The first matching case wins. A key is weak only when the policy explicitly answers
            // false, so a policy check that throws does not mark it.
            val broken = when {
                valueOrNull {
                    org.pgpainless.PGPainless.getPolicy().publicKeyAlgorithmPolicy
                        .isAcceptable(ring.publicKey.algorithm, ring.publicKey.bitStrength)
                } == false -> Broken.WEAK_KEY
                emails.isEmpty() -> Broken.NO_ADDRESS
                checkEid && eids.size > 1 -> Broken.SEVERAL_EIDS
                checkEid && eids.isEmpty() -> Broken.NO_EID
                else -> null
            }
            val validity = when {
                broken != null -> Validity.BROKEN
                revoked -> Validity.REVOKED
                expiration != null && expiration.before(now) -> Validity.EXPIRED
                expiration == null &&
                    lentLapsed(valueOrNull { info.creationDate }, lent, now) -> Validity.EXPIRED
                trust?.isCertified(fingerprint, certifyingUids) == true -> Validity.CERTIFIED
                else -> Validity.UNCERTIFIED
            }
            // An unreadable creation date becomes the epoch. The revocation time falls back to the
            // self-signature's creation time only when the key is revoked.
            return Cert(
                ring = ring,
                fingerprint = fingerprint,
                eid = eids.firstOrNull(),
                emails = emails,
                primaryEmail = valueOrNull { flaggedUserId(info, standing) }
                    ?.let { addressIn(it) },
                userIds = allUserIds,
                standingUserIds = standing,
                validity = validity,
                brokenBecause = broken,
                created = valueOrNull { info.creationDate } ?: Date(0),
                expires = expiration,
                revoked = valueOrNull { info.revocationDate }
                    ?: if (revoked) valueOrNull { info.revocationSelfSignature?.creationTime } else null,
            )
        }
    }
}
