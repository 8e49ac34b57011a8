package org.velneto.foodjis.pgpid

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator
import org.pgpainless.PGPainless

class CertStore(private val dir: File) {
    init { dir.mkdirs() }

    val path: String get() = dir.path

    /**
     * A missing or unlistable directory gives an empty list.
     */
    private fun files() =
        dir.listFiles { f -> f.isFile && f.extension == "asc" }?.toList().orEmpty()

    /** Change fingerprint of the store: each cert file's name with a digest of its *contents*,
     *  sorted by name. Digests are cached against the file's mtime and size, so only new or
     *  changed files cost a read. */
    fun state(): String =
        files().sortedBy { it.name }.joinToString("|") { "${it.name}:${digest(it)}" }

    // Shared by all stores, keyed by file path.
    private companion object {
        /**
         * Two stores opened on the same directory share cache entries.
         */
        val parsed = ConcurrentHashMap<String, Parsed>()
        val digests = ConcurrentHashMap<String, Digest>()
    }

    private fun digest(f: File): String {
        val m = f.lastModified()
        val s = f.length()
        // Both mtime AND size must match, since a same-timestamp atomic rewrite keeps the mtime
        // but not (usually) the size.
        digests[f.path]?.takeIf { it.modified == m && it.size == s }?.let { return it.value }
        val value = runCatching {
            MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
        }.getOrElse { "$m:$s" }
        digests[f.path] = Digest(m, s, value)
        return value
    }

    /** Filename without extension (= fingerprint) → mtime, for every stored cert. */
    fun touched(): Map<String, Long> =
        files().associate { it.nameWithoutExtension to it.lastModified() }

    /** Sets the mtime of the stored certs for these fingerprints to [now]; missing ones are skipped. */
    fun touch(fingerprints: Collection<String>, now: Long = System.currentTimeMillis()) {
        for (fp in fingerprints) fileFor(fp.uppercase()).takeIf { it.isFile }?.setLastModified(now)
    }

    /** Parse, merge with anything already stored under the same fingerprint, store by fingerprint
     *  (so identical certs dedup). If the merge fails, the stored cert is kept. Returns the
     *  fingerprint. */
    fun importCert(bytes: ByteArray, now: Long = System.currentTimeMillis() / 1000): String {
        val incoming = PGPainless.readKeyRing().publicKeyRing(bytes)
            ?: throw IllegalArgumentException("no OpenPGP certificate in the input")
        val fp = PGPainless.inspectKeyRing(incoming).fingerprint.toString()
        val merged = get(fp)?.let {
            // The stored ring comes first in the join; if the join throws, the incoming cert is
            // dropped and the stored one is rewritten unchanged.
            runCatching { PGPPublicKeyRing.join(it, incoming) }.getOrDefault(it)
        } ?: incoming
        fileFor(fp).writeText(PGPainless.asciiArmor(merged))
        // Stamp the arrival only the first time this key is seen; re-imports keep it.
        noteArrival(fp, now)
        return fp
    }

    private val arrivalsFile get() = File(dir, "arrivals")

    /** Arrival time per fingerprint, read from "fingerprint time" lines. Malformed lines are
     *  skipped; an unreadable file gives an empty map. */
    fun arrivals(): Map<String, Long> {
        if (!arrivalsFile.exists()) return emptyMap()
        return runCatching {
            arrivalsFile.readLines().mapNotNull {
                val parts = it.trim().split(' ')
                // Exactly two single-space-separated fields are required; a doubled space makes an
                // empty field and the line is skipped.
                parts.getOrNull(1)?.toLongOrNull()?.takeIf { parts.size == 2 }?.let { t -> parts[0] to t }
            }.toMap()
        }.getOrDefault(emptyMap())
    }

    private fun noteArrival(fp: String, now: Long) {
        // Only the first arrival is kept, so re-imports never move the stamp.
        if (arrivals().containsKey(fp)) return
        runCatching { arrivalsFile.appendText("$fp $now\n") }
    }

    fun list(): List<PGPPublicKeyRing> =
        files().sortedBy { it.name }.mapNotNull { runCatching { read(it) }.getOrNull() }

    /** The number of stored cert files. */
    fun count(): Int = files().size

    fun get(fingerprint: String): PGPPublicKeyRing? {
        val f = fileFor(fingerprint)
        return if (f.exists()) runCatching { read(f) }.getOrNull() else null
    }

    fun findByKey(fingerprint: String): PGPPublicKeyRing? {
        val fp = fingerprint.uppercase()
        // Tries the file named by the fingerprint first, then scans every key, subkeys included,
        // of every stored ring.
        return get(fp) ?: list().firstOrNull { ring ->
            ring.publicKeys.asSequence().any { it.fingerprint.joinToString("") { b -> "%02X".format(b) } == fp }
        }
    }

    fun findByKeyId(keyId: Long): PGPPublicKeyRing? =
        list().firstOrNull { it.getPublicKey(keyId) != null }

    fun byKeyId(): Map<Long, PGPPublicKeyRing> = HashMap<Long, PGPPublicKeyRing>().apply {
        // Where rings share a key ID, the first in filename order wins.
        for (r in list()) for (k in r.publicKeys) putIfAbsent(k.keyID, r)
    }

    fun delete(fingerprint: String): Boolean {
        val keep = arrivals() - fingerprint
        runCatching { arrivalsFile.writeText(keep.entries.joinToString("") { "${it.key} ${it.value}\n" }) }
        parsed.remove(fileFor(fingerprint).path)
        return fileFor(fingerprint).delete()
    }

    /** Reads a cert file, serving repeat reads from a cache.
     *
     *  Freshness is keyed on both mtime and size, matching [digest]. The encoding is cached rather
     *  than the parsed object, so each caller gets its own key ring. */
    private fun read(f: File): PGPPublicKeyRing? {
        val m = f.lastModified()
        val s = f.length()
        val hit = parsed[f.path]?.takeIf { it.modified == m && it.size == s }
        val encoded = hit?.bytes ?: run {
            // A file with no parsable cert returns null and isn't cached, so the parse is retried
            // on the next read.
            val ring = PGPainless.readKeyRing().publicKeyRing(f.readText()) ?: return null
            ring.encoded.also { parsed[f.path] = Parsed(m, s, it) }
        }
        // A fresh ring is built from the cached encoding on every call, so callers never share one
        // ring object.
        return PGPPublicKeyRing(encoded, BcKeyFingerprintCalculator())
    }

    private class Parsed(val modified: Long, val size: Long, val bytes: ByteArray)
    private class Digest(val modified: Long, val size: Long, val value: String)

    private fun fileFor(fingerprint: String): File = File(dir, "$fingerprint.asc")
}
