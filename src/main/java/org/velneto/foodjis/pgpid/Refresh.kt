package org.velneto.foodjis.pgpid

import org.velneto.foodjis.R

/** Refresh foo's world: pull the newest copy of every cert it already has, and optionally sweep
 *  out along the certifiers those certs name.
 *
 *  It never learns a key it was not asked about: the sweep walks certifications foo already holds,
 *  and asks only for the key ids those name.
 *
 *  Bounded -- the sweep stops at a depth, not at the local set. */
object Refresh {

    /** Upper bound on how many vouches out from the certs foo holds the refresh follows. */
    const val MAX_DEPTH = 6

    data class Report(val asked: Int, val changed: Int, val gained: Int)

    /** Re-pull [from], then follow certifiers up to [depth] hops (clamped to 0..[MAX_DEPTH]). Never
     *  invents an identifier: it only ever asks for a key id that was on a vouch foo had already read. */
    fun run(store: CertStore, certGet: CertGet, from: List<String>, depth: Int): Report {
        val before = store.list().map { Cert.of(it).fingerprint }.toSet().size
        val seen = linkedSetOf<String>()
        /**
         * Keeps the first spelling of each id and drops case-insensitive duplicates. The ids also
         * seed `seen`, so the sweep never asks again for a key named in `from`.
         */
        var frontier = from.filter { seen.add(it.uppercase()) }

        // what foo holds, before anything is asked: the only way to know what CHANGED.
        val held = frontier.associateWith { store.get(it)?.encoded }

        // the keyserver is asked for `0x`-prefixed ids
        runCatching { certGet.fetchMany(frontier.map { "0x$it" }) }
        var changed = 0
        // journal AFTER the fetch, so each line reads the (possibly newer) store.
        for (fpr in frontier) {
            val prev = held[fpr]
            val cert = store.get(fpr)
            val name = cert?.let { CertDisplay.name(Cert.of(it)) } ?: fpr
            when {
                cert == null -> Journal.warned(R.string.journal_cert_absent, name)
                // A cert not held before the fetch counts as changed.
                prev == null -> { changed++; Journal.done(R.string.journal_cert_new, name) }
                prev.contentEquals(cert.encoded) -> Journal.said(R.string.journal_cert_same, name)
                else -> { changed++; Journal.done(R.string.journal_cert_changed, name) }
            }
        }

        /**
         * A negative depth means no sweep at all; 9 is cut to 6.
         */
        repeat(depth.coerceIn(0, MAX_DEPTH)) {
            // vouches may name keys foo never fetched; each id is asked for at most once.
            val asks = mutableListOf<String>()
            for (fpr in frontier) {
                val cert = store.get(fpr) ?: continue
                for (v in CertSigs.of(cert, store, true)) {
                    // Self-signatures are skipped. Ids are uppercased first, so case variants are
                    // asked for once.
                    if (!v.self && seen.add(v.keyId.uppercase())) asks += "0x${v.keyId}"
                }
            }
            // the keys fetched at this hop are the frontier whose vouches the next hop reads.
            frontier = if (asks.isEmpty()) {
                emptyList()
            } else {
                // A failed fetch empties the frontier, so every later hop does nothing.
                runCatching { certGet.fetchMany(asks) }.getOrDefault(emptyList())
            }
        }

        /**
         * Counts distinct fingerprints, so a cert that was only updated adds nothing. For example,
         * 10 before and 13 after gives 3.
         */
        val gained = store.list().map { Cert.of(it).fingerprint }.toSet().size - before
        return Report(from.size, changed, gained)
    }

    /** Refresh every peer foo holds. */
    fun all(store: CertStore, certGet: CertGet, depth: Int = 1): Report =
        run(store, certGet, store.list().map { Cert.of(it).fingerprint }, depth)
}
