package org.velneto.foodjis.pgpid

/**
 * First-run web of trust: while the cert store is empty, import the bundled key blocks and fetch a
 * fixed set of keys from the keyserver, so a new user does not start with no keys at all.
 */
object WoTSeed {

    /** The keyserver searches run on first start. */
    private val searches = listOf("project@seed.example", "author@seed.example")

    /**
     * Populate [store] the first time only (i.e. when it is empty): import [bundled] key blocks, then fetch the [searches] keys via [certGet]. Best-effort: never throws, and does nothing once the store has any cert.
     *
     * @param bundled provider of the key blocks imported before any keyserver fetch. Invoked only on the empty-store path; a failing provider is skipped like a failed fetch.
     */
    fun seedIfEmpty(
        store: CertStore,
        certGet: CertGet = CertGet(store),
        bundled: () -> List<ByteArray> = { emptyList() },
    ) {
        // Any cert in the store, seeded or not, ends seeding for good.
        if (store.list().isNotEmpty()) return
        // Each block is imported on its own, so a bad one does not stop the rest.
        runCatching { bundled() }.getOrDefault(emptyList()).forEach { block -> runCatching { certGet.importResponse(block) } }
        // The searches run even when the bundled blocks already filled the store.
        searches.forEach { runCatching { certGet.fetch(it) } }
    }
}
