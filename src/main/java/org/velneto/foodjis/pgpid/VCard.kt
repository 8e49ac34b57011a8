package org.velneto.foodjis.pgpid

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.bouncycastle.bcpg.BCPGInputStream
import org.bouncycastle.bcpg.BCPGOutputStream
import org.bouncycastle.bcpg.ContainedPacket
import org.bouncycastle.bcpg.SignaturePacket
import org.bouncycastle.bcpg.UserAttributePacket
import org.bouncycastle.openpgp.PGPPublicKeyRing

/**
 * vCard 4.0 export of a cert, plus the vCard text helpers it needs: line folding, TEXT escaping
 * and unescaping, and Base64 for the inlined data URIs.
 */
object VCard {

    /**
     * A vCard for the given cert: its name, its other property user ids, its emails, a keyserver
     * lookup URL, the inlined key and the avatar. Null when the cert has no usable name.
     */
    fun of(cert: Cert, keyserver: String): String? {
        // Without a usable name no card is produced at all, so callers get null rather than a card
        // lacking the required FN.
        val fn = fullName(cert) ?: return null
        val sb = StringBuilder()
        sb.line("BEGIN:VCARD").line("VERSION:4.0")
        // An FN user id's value is escaped already; a plain name is escaped here.
        sb.line("FN:${if (cert.standingUserIds.any { propertyOf(it) == "FN" }) fn else escape(fn)}")
        // Property user ids are copied as they are; FN and EMAIL are written separately.
        for (id in cert.standingUserIds) {
            val prop = propertyOf(id) ?: continue
            // FN comes from fullName and EMAIL from addressesInOrder, so copying these ids too
            // would duplicate them.
            if (prop == "FN" || prop == "EMAIL") continue
            sb.line(id)
        }
        addressesInOrder(cert).forEachIndexed { i, email ->
            sb.line("EMAIL;PREF=${i + 1}:$email")
        }
        // The lookup URL and the inline key both go out as KEY lines; the inline one is skipped
        // when withoutAttributes gives null.
        sb.line("KEY;MEDIATYPE=application/pgp-keys:${lookupUrl(keyserver, cert.fingerprint)}")
        // Inline the key as well, stripped of its user attribute packets since the avatar goes in PHOTO.
        val keyData = withoutAttributes(cert.ring)
        if (keyData != null) sb.line("KEY:data:application/pgp-keys;base64,${base64(keyData)}")
        val avatar = Avatar.of(cert.ring)
        if (avatar != null) sb.line("PHOTO:data:image/jpeg;base64,${base64(avatar)}")
        sb.line("END:VCARD")
        return sb.toString()
    }

    /**
     * Every property goes through fold, so each line ends in CRLF and stays within the octet
     * limit.
     */
    private fun StringBuilder.line(content: String): StringBuilder = append(fold(content))

    /** The cert's emails with the primary one first, for the numbered EMAIL;PREF lines. */
    private fun addressesInOrder(cert: Cert): List<String> {
        val ordered = ArrayList<String?>()
        // A null primary is added here and then dropped by filterNotNull. Excluding it from the
        // rest avoids a duplicate: primary b with emails [a, b, c] gives [b, a, c], so PREF 1 to
        // 3.
        ordered.add(cert.primaryEmail)
        cert.emails.filterTo(ordered) { it != cert.primaryEmail }
        return ordered.filterNotNull()
    }

    /**
     * The vCard property a user-id line carries (FN, N, EMAIL, ...) or null for a plain name which
     * belongs to no property.
     */
    fun propertyOf(uid: String): String? {
        var i = 0
        while (i < uid.length && uid[i] in 'A'..'Z') i++
        if (i == 0) return null    // plain name, no property
        // Parameters may follow after ';', up to the ':' that starts the value.
        val delim = if (i < uid.length && uid[i] == ';') uid.indexOf(':', i).let { if (it < 0) return null; it } else i
        return if (delim < uid.length && uid[delim] == ':') uid.substring(0, i) else null
    }

    /**
     * The name a card is filed under: an explicit FN if there is one, else the first plain name
     * with its email address and a trailing parenthesized comment stripped.
     */
    fun fullName(cert: Cert): String? {
        // An FN user id wins; an empty one means no name at all.
        val fn = cert.standingUserIds.firstOrNull { propertyOf(it) == "FN" }
        // An empty FN still ends the search here, so plain names are not tried.
        if (fn != null) return fn.substringAfter(':').trim().takeIf { it.isNotEmpty() }
        return cert.standingUserIds.firstNotNullOfOrNull { id ->
            if (propertyOf(id) != null) return@firstNotNullOfOrNull null
            val name = id.substringBefore('<').trim().let {
                // Drop a trailing comment, as in "Name (comment)".
                if (it.endsWith(")")) it.substringBeforeLast('(').trim() else it
            }
            name.takeIf { it.isNotEmpty() }
        }
    }

    /** A keyserver lookup URL for the fingerprint. */
    private fun lookupUrl(keyserver: String, fingerprint: String): String =
        keyserver.trimEnd('/') + "/pks/lookup?op=get&search=0x" + fingerprint

    // -- encoding ---------------------------------------------------------------------------------

    private const val LIMIT = 75

    /** Folds one logical line into ≤75-octet CRLF-terminated physical lines, continuations led by a space, never splitting a UTF-8 sequence. */
    fun fold(line: String): String {
        val bytes = line.toByteArray(Charsets.UTF_8)
        if (bytes.size <= LIMIT) return line + "\r\n"
        val sb = StringBuilder()
        var start = 0
        // Continuations carry one leading space, so they take 74 bytes. A 200-byte ASCII line
        // splits as 75, 74 and 51.
        var budget = LIMIT                       // the first physical line has no leading space
        while (start < bytes.size) {
            var end = minOf(start + budget, bytes.size)
            // Never break inside a multi-byte sequence: back up off the continuation bytes.
            while (end > start && end < bytes.size && (bytes[end].toInt() and 0xC0) == 0x80) end--
            sb.append(String(bytes, start, end - start, Charsets.UTF_8)).append("\r\n")
            // The space goes only before a following continuation, never after the last piece.
            if (end < bytes.size) sb.append(' ')
            start = end
            budget = LIMIT - 1
        }
        return sb.toString()
    }

    /** Undoes vCard TEXT escaping: backslash-comma, backslash-semicolon, backslash-backslash and the newline forms come back as their characters. */
    fun unescape(text: String): String {
        if ('\\' !in text) return text
        val sb = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            val c = text[i]
            // A lone trailing backslash has nothing to escape and is kept.
            if (c != '\\' || i + 1 >= text.length) { sb.append(c); i++; continue }
            when (val n = text[i + 1]) {
                ',', ';' -> sb.append(n)
                'n', 'N' -> sb.append('\n')
                '\\' -> sb.append(n)
                else -> sb.append('\\').append(n)   // an unknown escape keeps both characters
            }
            i += 2
        }
        return sb.toString()
    }

    /** Escape vCard TEXT: backslash, comma and line feed become their escaped forms and carriage returns are dropped. A semicolon is escaped too unless [structural], where it separates the components and is written as-is. */
    fun escape(text: String, structural: Boolean = false): String = buildString {
        for (c in text) when (c) {
            '\\' -> append("\\\\")
            ',' -> append("\\,")
            ';' -> append(if (structural) ";" else "\\;")
            '\n' -> append("\\n")
            '\r' -> {}
            else -> append(c)
        }
    }

    /**
     * A copy of [ring]'s encoding without its user attribute packets and the signatures that
     * directly follow them. Null when nothing is left or the ring cannot be re-encoded.
     */
    fun withoutAttributes(ring: PGPPublicKeyRing): ByteArray? = runCatching {
        val out = ByteArrayOutputStream()
        BCPGOutputStream(out).use { bcpg ->
        val packets = BCPGInputStream(ByteArrayInputStream(ring.encoded))
        var attribute = false
        while (true) {
            // The UserAttributePacket itself is never written. A packet that is not a
            // ContainedPacket makes the cast throw, and the result becomes null.
            val packet = packets.readPacket() ?: break
            when (packet) {
                is UserAttributePacket -> attribute = true
                is SignaturePacket -> {
                    // A signature following an attribute certifies it: dropped.
                    if (attribute) continue
                    bcpg.writePacket(packet)
                    attribute = false
                }
                else -> {
                    bcpg.writePacket(packet as ContainedPacket)
                    attribute = false
                }
            }
        }
        }
        out.toByteArray().takeIf { it.isNotEmpty() }
    }.getOrNull()

    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

    /** Standard (not URL-safe) Base64 with '=' padding, no line breaks: what `KEY:data:…;base64,` needs. */
    fun base64(bytes: ByteArray): String {
        // Each started group of 3 bytes gives 4 characters, so 4 bytes need 8.
        val sb = StringBuilder((bytes.size + 2) / 3 * 4)
        var i = 0
        while (i + 2 < bytes.size) {
            val n = ((bytes[i].toInt() and 0xFF) shl 16) or ((bytes[i + 1].toInt() and 0xFF) shl 8) or (bytes[i + 2].toInt() and 0xFF)
            sb.append(ALPHABET[(n ushr 18) and 63]).append(ALPHABET[(n ushr 12) and 63])
                .append(ALPHABET[(n ushr 6) and 63]).append(ALPHABET[n and 63])
            i += 3
        }
        // One leftover byte gives 2 characters plus "==". Two give 3 characters plus "=".
        when (bytes.size - i) {
            1 -> { val n = (bytes[i].toInt() and 0xFF) shl 16
                sb.append(ALPHABET[(n ushr 18) and 63]).append(ALPHABET[(n ushr 12) and 63]).append("==") }
            2 -> { val n = ((bytes[i].toInt() and 0xFF) shl 16) or ((bytes[i + 1].toInt() and 0xFF) shl 8)
                sb.append(ALPHABET[(n ushr 18) and 63]).append(ALPHABET[(n ushr 12) and 63])
                    .append(ALPHABET[(n ushr 6) and 63]).append('=') }
        }
        return sb.toString()
    }
}
