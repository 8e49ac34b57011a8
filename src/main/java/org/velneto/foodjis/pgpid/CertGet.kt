/*
 * Finds public keys for a user query and imports every ring it finds into a CertStore, returning
 * the strings the store gives back. `query` first normalizes hex key IDs and fingerprints to a 0x
 * form, and the keyserver is asked first. Only when it returns no bodies does an address query go
 * through the WKD URLs. `stripToArmor` drops any bytes that come before an armor header before
 * parsing.
 */
package org.velneto.foodjis.pgpid

import java.io.ByteArrayInputStream
import java.io.IOException
import java.security.NoSuchAlgorithmException

import org.pgpainless.PGPainless
import org.pgpainless.key.OpenPgpFingerprint

class CertGet(
    private val store: CertStore,
    private val keyserver: Keyserver = Keyserver(),
) {

    /**
     * If the keyserver returned any body, that result is final even when empty, and a parse error
     * there propagates. Failures on WKD URLs are skipped, and the first non-empty import is
     * returned.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun fetch(raw: String): List<String> {
        val query = query(raw)
        val fromKeyserver = keyserver.lookup(query).bodies.takeIf { it.isNotEmpty() }
            ?.flatMap { importResponse(it) }
            ?.distinct()
        if (fromKeyserver != null) return fromKeyserver
        if (query.contains('@')) {
            for (url in Wkd.urls(query)) {
                val body = keyserver.fetchUrl(url) ?: continue
                val imported = runCatching { importResponse(body) }.getOrNull()
                if (!imported.isNullOrEmpty()) return imported
            }
        }
        return emptyList()
    }

    @Throws(IOException::class)
    fun fetchMany(raws: List<String>): List<String> {
        // `ids` is handed to the lookup as a function from a response body to the key identifiers
        // it contains. A body that fails to import contributes nothing.
        val hits = keyserver.lookupMany(raws.map(::query), ::ids).bodies
        return hits.flatMap { runCatching { importResponse(it) }.getOrDefault(emptyList()) }
            .distinct()
    }

    /**
     * Each key yields its uppercase fingerprint and its key ID as 16 hex digits. An unparsable
     * body yields an empty set.
     */
    private fun ids(raw: ByteArray): Set<String> = runCatching {
        PGPainless.readKeyRing().publicKeyRingCollection(ByteArrayInputStream(stripToArmor(raw)))
            .flatMap { ring ->
                ring.publicKeys.asSequence().flatMap { key ->
                    sequenceOf(
                        OpenPgpFingerprint.of(key).toString().uppercase(),
                        "%016X".format(key.keyID),
                    )
                }.toList()
            }
            .toSet()
    }.getOrDefault(emptySet())

    /**
     * Each ring is re-armored on its own, so the store receives one certificate per call.
     */
    fun importResponse(raw: ByteArray): List<String> {
        val armored = stripToArmor(raw)
        return PGPainless.readKeyRing().publicKeyRingCollection(ByteArrayInputStream(armored))
            .map { ring -> store.importCert(PGPainless.asciiArmor(ring).toByteArray()) }
    }

    private fun stripToArmor(bytes: ByteArray): ByteArray {
        val index = indexOf(bytes, "-----BEGIN PGP".toByteArray(Charsets.US_ASCII))
        // An index of 0 and a missing header, which gives -1, both leave the bytes untouched.
        return if (index > 0) bytes.copyOfRange(index, bytes.size) else bytes
    }

    /**
     * Example: 40 hex digits split by spaces become "0x" followed by the joined digits, while 8
     * hex digits or a name are returned trimmed but otherwise unchanged.
     */
    @Throws(IOException::class)
    fun query(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.startsWith("0x") || trimmed.startsWith("0X")) return trimmed
        val bare = trimmed.filterNot { it.isWhitespace() }
        if (bare.isEmpty() || bare.any { !it.isDigit() && it.lowercaseChar() !in "abcdef" }) return trimmed
        return if (bare.length in setOf(16, 40, 64)) "0x$bare" else trimmed
    }

    /**
     * A plain byte-by-byte scan that returns the first match position, or -1 when the needle is
     * empty or absent.
     */
    private fun indexOf(haystack: ByteArray, needle: ByteArray): Int {
        if (needle.isEmpty() || haystack.size < needle.size) return -1
        for (i in 0..haystack.size - needle.size) {
            var match = true
            for (j in needle.indices) {
                if (haystack[i + j] != needle[j]) {
                    match = false
                    break
                }
            }
            if (match) return i
        }
        return -1
    }
}
