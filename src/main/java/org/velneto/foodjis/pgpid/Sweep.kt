package org.velneto.foodjis.pgpid

/**
 * Find certificates that have sat untouched for too long.
 */
object Sweep {

    /** [arrivals] maps a fingerprint to the epoch seconds it was stored; [now] is epoch seconds. */
    fun stale(
        certs: List<Cert>,
        arrivals: Map<String, Long>,
        usable: Keep,
        unusable: Keep,
        now: Long,
    ): List<Cert> = certs.filter { cert ->
        val days = when (cert.validity) {
            Validity.BROKEN, Validity.REVOKED -> unusable
            Validity.EXPIRED, Validity.UNCERTIFIED -> usable
            Validity.CERTIFIED, Validity.UNKNOWN -> Keep.FOREVER
        }.days ?: return@filter false
        // A certificate with no recorded arrival is never reported.
        val arrived = arrivals[cert.fingerprint] ?: return@filter false
        // Days become seconds, so a keep of 30 reports a certificate once more than 2,592,000
        // seconds have passed since it arrived; exactly that many does not.
        now - arrived > days * 86_400L
    }
}
