package org.velneto.foodjis.pgpid

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.util.Date
import kotlin.text.Charsets.US_ASCII
import kotlin.text.Charsets.UTF_8
import org.bouncycastle.bcpg.ECPublicBCPGKey
import org.bouncycastle.openpgp.PGPPublicKey
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.util.BigIntegers
import org.pgpainless.PGPainless
import org.pgpainless.algorithm.KeyFlag
import org.pgpainless.key.info.KeyRingInfo

/**
 * The conversion of OpenPGP authentication subkeys to SSH keys, and the wire
 * speech of an ssh agent, kept apart from any socket.
 *
 * Only **Ed25519** keys are offered: an authentication subkey counts only if it
 * is an EC key whose point is stored with the `0x40` native prefix.
 */
public object SshAgent {
    /** The only algorithm offered. */
    public const val ED25519: String = "ssh-ed25519"

    /** Limit per frame. */
    private const val LIMIT = 256 * 1024

    private const val POINT = 32
    private const val SIGNATURE = 64

    private const val REQUEST_IDENTITIES: Byte = 11
    private const val IDENTITIES_ANSWER: Byte = 12
    private const val SIGN_REQUEST: Byte = 13
    private const val SIGN_RESPONSE: Byte = 14
    private const val FAILURE: Byte = 5

    /**
     * Every ring's usable Ed25519 authentication subkeys, as public data: one
     * [Served] per subkey, newest first within a ring, each fingerprint once.
     */
    public fun served(rings: List<PGPPublicKeyRing>, now: Date = Date()): List<Served> {
        // One entry per fingerprint: the first one seen is kept.
        return rings.mapNotNull { ring ->
            val cert = runCatching { Cert.of(ring, now) }.getOrNull()
            // If `Cert.of` throws, the ring still serves its keys, and the comment is then the
            // fingerprint alone.
            authenticatingAll(ring, now).mapNotNull { key ->
                pointIn(key)?.let {
                    Served(it, hex(key), commentFor(cert?.eid ?: cert?.primaryEmail, hex(key)))
                }
            }
        }.flatten()
            .distinctBy { it.fingerprint }
    }

    /**
     * The comment written to an `authorized_keys` line: the origin, if not blank,
     * followed by `openpgp:0x` and the fingerprint, separated by a space.
     */
    public fun commentFor(origin: String?, fingerprint: String): String =
        listOfNotNull(origin?.takeIf { it.isNotBlank() }, "openpgp:0x$fingerprint")
            .joinToString(" ")

    /** The key as an `authorized_keys` line: algorithm, base64 blob and, if non-empty, the comment. */
    public fun publicLine(point: ByteArray, comment: String): String {
        val blob = keyBlob(point)
        return "$ED25519 ${VCard.base64(blob)}${if (comment.isEmpty()) "" else " $comment"}"
    }

    /**
     * The ssh wire blob of an Ed25519 point, `string "ssh-ed25519" || string point`.
     * The point must be exactly 32 bytes.
     */
    public fun keyBlob(point: ByteArray): ByteArray {
        // A wrong size throws IllegalArgumentException instead of writing a malformed blob.
        require(point.size == POINT) { "an Ed25519 point is $POINT bytes, not ${point.size}" }
        return ByteArrayOutputStream().apply {
            string(ED25519.toByteArray(US_ASCII))
            string(point)
        }.toByteArray()
    }

    /** A key the ssh wire format can offer. */
    public class Key(
        /** `string "ssh-ed25519" || string point`. */
        public val blob: ByteArray,
        public val comment: String,
        /** The OpenPGP fingerprint backing the key -- empty for a key with none. */
        public val fingerprint: String = "",
    )

    /** An authentication subkey as the agent serves it: its point, fingerprint and comment. */
    public class Served(
        public val point: ByteArray,
        public val fingerprint: String,
        public val comment: String,
    ) {
        /** The offerable key, fingerprint included. */
        public val key: Key get() = Key(keyBlob(point), comment, fingerprint)

        /** This key as an `authorized_keys` line. */
        public val line: String get() = publicLine(point, comment)
    }

    /** A ring's authentication key: its point and fingerprint. */
    public class Offered(
        /** The 32-byte Ed25519 point. */
        public val point: ByteArray,
        public val fingerprint: String,
    )

    /** As [pointOf], carrying the fingerprint as well. */
    public fun offeredBy(ring: PGPPublicKeyRing, now: Date = Date()): Offered? {
        /**
         * Only the newest authentication subkey is looked at. If it is not Ed25519 the result is
         * null, even when an older Ed25519 subkey exists, unlike [served].
         */
        val key = authenticating(ring, now) ?: return null
        val point = pointIn(key) ?: return null
        return Offered(point, hex(key))
    }

    /** The fingerprint as upper-case hex. */
    private fun hex(key: PGPPublicKey): String =
        key.fingerprint.joinToString("") { "%02X".format(it) }

    /**
     * The 32-byte Ed25519 point of a ring's newest usable authentication subkey,
     * or null if the ring has none usable.
     *
     * Whether a subkey is usable -- validly bound at [now] -- is decided by PGPainless.
     */
    public fun pointOf(ring: PGPPublicKeyRing, now: Date = Date()): ByteArray? =
        authenticating(ring, now)?.let { pointIn(it) }

    /** The ring's newest usable authentication subkey, if it has one. */
    private fun authenticating(ring: PGPPublicKeyRing, now: Date): PGPPublicKey? =
        authenticatingAll(ring, now).firstOrNull()

    /** Every usable authentication subkey, newest first. The primary key is never one. */
    private fun authenticatingAll(ring: PGPPublicKeyRing, now: Date): List<PGPPublicKey> {
        // Validity and flags are judged at [now], not at the current time.
        val info = PGPainless.inspectKeyRing(ring, now)
        return ring.publicKeys.asSequence()
            .filter { !it.isMasterKey && info.isKeyValidlyBound(it.keyID) }
            .filter { KeyFlag.AUTHENTICATION in flagsOf(info, it) }
            .sortedByDescending { it.creationTime.time }
            .toList()
    }

    /** Flags from `KeyRingInfo`, swallowing both the throw and the null. */
    private fun flagsOf(info: KeyRingInfo, key: PGPPublicKey): List<KeyFlag> =
        runCatching { info.getKeyFlagsOf(key.keyID) }.getOrNull().orEmpty()

    /** The 32-byte point of an EC key stored with the `0x40` native prefix, or null. */
    private fun pointIn(key: PGPPublicKey): ByteArray? {
        val point = (key.publicKeyPacket.key as? ECPublicBCPGKey)?.encodedPoint
            ?: return null // an RSA authentication subkey is not ours to offer
        val bytes = BigIntegers.asUnsignedByteArray(point)
        // `asUnsignedByteArray` drops leading zero bytes, but the 0x40 prefix is never zero. A
        // native Ed25519 point is therefore always 33 bytes, and the prefix is cut off here.
        return if (bytes.size == POINT + 1 && bytes[0] == 0x40.toByte()) bytes.copyOfRange(1, bytes.size) else null
    }

    /**
     * Answers one agent request, or refuses.
     *
     * `REQUEST_IDENTITIES` lists [keys]; `SIGN_REQUEST` asks [sign] for a signature
     * by the one of [keys] whose blob the request names. Anything else, anything
     * malformed, and any signature that is null or not 64 bytes long is answered
     * with `FAILURE`.
     */
    public fun answer(
        request: ByteArray,
        keys: List<Key>,
        sign: (Key, ByteArray) -> ByteArray?,
    ): ByteArray {
        // An empty request has no type byte to dispatch on.
        if (request.isEmpty()) return byteArrayOf(FAILURE)
        return when (request[0]) {
            REQUEST_IDENTITIES -> identities(keys)
            SIGN_REQUEST -> signed(request, keys, sign)
            else -> byteArrayOf(FAILURE) // delete, lock, queries, legacy RSA, confirm
        }
    }

    /** `IDENTITIES_ANSWER, uint32 count, (string blob, string comment){count}`. */
    private fun identities(keys: List<Key>): ByteArray =
        ByteArrayOutputStream().apply {
            // `write(Int)` writes a single byte.
            write(IDENTITIES_ANSWER.toInt())
            number(keys.size)
            keys.forEach {
                string(it.blob)
                string(it.comment.toByteArray(UTF_8))
            }
        }.toByteArray()

    /**
     * `string key_blob, string data, uint32 flags`.
     *
     * Only the blob and the data are read; the flags and anything after them
     * are not looked at.
     */
    private fun signed(
        request: ByteArray,
        keys: List<Key>,
        sign: (Key, ByteArray) -> ByteArray?,
    ): ByteArray {
        // Offset 1 skips the message type byte.
        val r = Walk(request, 1)
        val blob = r.string() ?: return byteArrayOf(FAILURE)
        val data = r.string() ?: return byteArrayOf(FAILURE)
        // The blob is matched by content. The first of [keys] that matches wins.
        val key = keys.firstOrNull { it.blob.contentEquals(blob) } ?: return byteArrayOf(FAILURE)
        val sig = sign(key, data)
        if (sig == null || sig.size != SIGNATURE) return byteArrayOf(FAILURE)
        return ByteArrayOutputStream().apply {
            write(SIGN_RESPONSE.toInt())
            // The signature is itself a string wrapping `string "ssh-ed25519" || string sig`.
            string(ByteArrayOutputStream().apply {
                string(ED25519.toByteArray(US_ASCII))
                string(sig)
            }.toByteArray())
        }.toByteArray()
    }

    /**
     * The login a `USERAUTH_REQUEST` for [blob] authenticates as, or null if
     * [data] is anything else.
     *
     * The request must be complete, use the `ssh-connection` service and the
     * `publickey` (or `publickey-hostbound`) method with an `ssh-ed25519` key
     * equal to [blob], and carry a non-empty login without control characters.
     */
    public fun loginOf(data: ByteArray, blob: ByteArray): String? {
        val r = Walk(data, 0)
        // the session id is a hash of 16 to 64 bytes
        val session = r.string() ?: return null
        // Anything outside 16 to 64 bytes cannot be a session hash.
        if (session.size !in 16..64) return null
        if (r.byte() != USERAUTH_REQUEST) return null
        val user = r.string() ?: return null
        // A missing field is null, and `contentEquals` with null is false, so it fails the check.
        if (!r.string().contentEquals(CONNECTION)) return null
        val method = r.string() ?: return null
        val hostbound = when {
            method.contentEquals(PUBLICKEY) -> false
            method.contentEquals(PUBLICKEY_HOSTBOUND) -> true
            else -> return null
        }
        // the "has signature" flag
        if (r.byte() != 1.toByte()) return null
        if (!r.string().contentEquals(ED25519.toByteArray(US_ASCII))) return null
        if (!r.string().contentEquals(blob)) return null
        // the hostbound method carries the server's host key as one more field
        if (hostbound && r.string() == null) return null
        // Trailing bytes make the request something other than a plain userauth request.
        if (!r.done()) return null
        val login = String(user, UTF_8)
        // Malformed UTF-8 becomes U+FFFD rather than failing. Control characters such as newline
        // are refused.
        return login.takeIf { it.isNotEmpty() && it.none { c -> c.isISOControl() } }
    }

    /** The namespace of an `SSHSIG` blob, if it is one of [allowed], or null. */
    public fun sshsigNamespaceOf(data: ByteArray, allowed: Set<String> = setOf("git")): String? {
        // The size is checked first because `copyOfRange` would throw on shorter data.
        if (data.size < SSHSIG.size || !data.copyOfRange(0, SSHSIG.size).contentEquals(SSHSIG)) return null
        val r = Walk(data, SSHSIG.size)
        val namespace = r.string()?.let { String(it, US_ASCII) } ?: return null
        if (namespace !in allowed) return null
        // A missing field gives null, which is not 0, so it is refused as well.
        if (r.string()?.size != 0) return null // `reserved`, pinned to empty
        val algorithm = r.string()?.let { String(it, US_ASCII) } ?: return null
        val digest = r.string() ?: return null
        val width = when (algorithm) { "sha512" -> 64; "sha256" -> 32; else -> return null }
        // The hash length must match the named algorithm, for example 64 bytes for sha512, with
        // nothing after it.
        return if (digest.size == width && r.done()) namespace else null
    }

    /**
     * One frame, or null at a hangup -- also one inside a frame -- and for an
     * empty frame or one past [LIMIT].
     */
    @Throws(EOFException::class)
    public fun read(from: InputStream): ByteArray? {
        val header = ByteArray(4)
        if (!fill(from, header)) return null
        // The first byte needs no mask: after the shift by 24 its sign bits fall off. Infix calls
        // bind left to right, so each later term is `(b and 0xff) shl k`. A header with the top
        // bit set gives a negative length.
        val length = (header[0].toInt() shl 24) or (header[1].toInt() and 0xff shl 16) or
            (header[2].toInt() and 0xff shl 8) or (header[3].toInt() and 0xff)
        // This rejects negative lengths from a set top bit, and empty frames, which carry no
        // message type.
        if (length <= 0 || length > LIMIT) return null
        val body = ByteArray(length)
        return if (fill(from, body)) body else null // mid-frame hangup: a broken client, not a user
    }

    /** A frame, ready to write: `uint32 length || payload`. */
    @Throws(IOException::class)
    public fun framed(payload: ByteArray): ByteArray = ByteArrayOutputStream().apply {
        number(payload.size)
        write(payload)
    }.toByteArray()

    /**
     * Reads exactly [into].size bytes; false if the stream ends first. A read
     * that fails becomes an [EOFException].
     */
    @Throws(EOFException::class)
    private fun fill(from: InputStream, into: ByteArray): Boolean {
        var done = 0
        while (done < into.size) {
            // Any failure, not only an IOException, becomes an EOFException, and the cause is
            // dropped. A read of 0 bytes just loops again.
            val n = runCatching { from.read(into, done, into.size - done) }.getOrElse { throw EOFException() }
            if (n < 0) return false
            done += n
        }
        return true
    }

    private fun ByteArrayOutputStream.string(what: ByteArray) {
        number(what.size)
        write(what)
    }

    private fun ByteArrayOutputStream.number(n: Int) {
        // `write(Int)` keeps only the low 8 bits, so no mask is needed. For example, 300 is
        // written as 00 00 01 2C.
        write(n ushr 24); write(n ushr 16); write(n ushr 8); write(n)
    }

    private val SSHSIG = "SSHSIG".toByteArray(US_ASCII)
    private val CONNECTION = "ssh-connection".toByteArray(US_ASCII)
    private val PUBLICKEY = "publickey".toByteArray(US_ASCII)
    private val PUBLICKEY_HOSTBOUND = "publickey-hostbound-v00@openssh.com".toByteArray(US_ASCII)
    private const val USERAUTH_REQUEST: Byte = 50

    /** A cursor over ssh wire data. */
    private class Walk(private val raw: ByteArray, private var at: Int) {
        /** A `uint32 length || bytes` field, or `null` for a length running past the buffer. */
        fun string(): ByteArray? {
            if (at + 4 > raw.size) return null
            var n = 0
            repeat(4) { n = (n shl 8) or (raw[at++].toInt() and 0xff) }
            // A length of 2^31 or more shows up as negative. Comparing against `raw.size - at`
            // keeps `at + n` from overflowing.
            if (n < 0 || n > raw.size - at) return null
            return raw.copyOfRange(at, at + n).also { at += n }
        }

        fun byte(): Byte? = if (at < raw.size) raw[at++] else null

        /** Whether every byte has been read. */
        fun done(): Boolean = at == raw.size
    }
}
