package org.velneto.foodjis.pgpid

import org.bouncycastle.util.encoders.Base64

/** What shape a file's bytes are, decided from the bytes rather than
 *  the name.
 *
 *  A vCard is recognized first, then ASCII armour in the first [PEEK]
 *  bytes, then the header of the first binary OpenPGP packet.
 */
object FileImport {

    sealed interface Found {
        /** Public certificates or keyrings, armoured or binary. */
        class Certificates(val bytes: ByteArray) : Found

        /** A secret key. */
        object Secret : Found

        object Message : Found

        /** A vCard carrying inline keys or links to keys. */
        class Card(val inline: List<ByteArray>, val links: List<String>) : Found

        object Neither : Found
    }

    fun of(bytes: ByteArray): Found {
        // Only the first PEEK bytes are searched for markers, decoded with the default charset;
        // empty input gives an empty head.
        val head = String(bytes.copyOfRange(0, minOf(bytes.size, PEEK)))

        // Checked before armour, so a vCard whose text also holds an armour header is still read
        // as a card.
        if (head.contains("BEGIN:VCARD", ignoreCase = true))
            return card(bytes)

        armour(head, bytes)?.let { return it }

        return packet(bytes)
    }

    /** The armour header line names what the block holds. */
    private fun armour(head: String, bytes: ByteArray): Found? =
        when {
            "BEGIN PGP PUBLIC KEY BLOCK" in head ->
                Found.Certificates(bytes)
            "BEGIN PGP PRIVATE KEY BLOCK" in head ->
                Found.Secret
            "BEGIN PGP SECRET KEY BLOCK" in head -> Found.Secret
            "BEGIN PGP MESSAGE" in head -> Found.Message
            "BEGIN PGP SIGNATURE" in head -> Found.Message
            "BEGIN PGP SIGNED MESSAGE" in head -> Found.Message
            else -> null
        }

    /** The first octet names the packet: its top bit is always set,
     *  and the next bit picks the new format (tag in the low six bits)
     *  over the old one (tag in bits 5 to 2). */
    private fun packet(bytes: ByteArray): Found {
        if (bytes.isEmpty()) return Found.Neither

        val first = bytes[0].toInt() and 0xff

        if (first and 0x80 == 0) return Found.Neither

        // Example: 0x99 is old format, (0x99 shr 2) and 0x0f = 6; 0xC6 is new format, 0xC6 and
        // 0x3f = 6; both mean a public key.
        val tag = if (first and 0x40 != 0) first and 0x3f else (first shr 2) and 0x0f

        return when (tag) {
            // OpenPGP tags: 5 and 7 are secret key and subkey, 6 and 14 public key and subkey; the
            // rest begin signed, encrypted, compressed or literal data.
            5, 7 -> Found.Secret

            6, 14 -> Found.Certificates(bytes)

            1, 3, 9, 11, 18, 20 -> Found.Message

            8 -> Found.Message

            2, 4 -> Found.Message

            else -> Found.Neither
        }
    }

    private fun card(bytes: ByteArray): Found {
        val inline = mutableListOf<ByteArray>()
        val links = mutableListOf<String>()

        for (line in unfold(String(bytes))) {
            val colon = line.indexOf(':')
            if (colon <= 0) continue

            // The property name is what precedes any parameters, e.g. "KEY;TYPE=PGP:…" gives
            // "KEY".
            if (!line.substring(0, colon).substringBefore(';').trim().equals("KEY", ignoreCase = true))
                continue

            val value = line.substring(colon + 1).trim()

            when {
                value.startsWith("data:", ignoreCase = true) -> {
                    // Only base64 data URIs are kept; a data URI without "base64," or with
                    // undecodable content is dropped silently.
                    val b64 = value.substringAfter("base64,", "")
                    b64.takeIf { it.isNotEmpty() }
                        ?.let { runCatching { Base64.decode(it) }.getOrNull() }
                        ?.let(inline::add)
                }

                // Prefix match, so https and hkps links are kept too.
                value.startsWith("http", ignoreCase = true) ||
                        value.startsWith("hkp", ignoreCase = true) ->
                    links += value
            }
        }

        // A vCard with no usable KEY line is reported as Neither rather than an empty Card.
        return if (inline.isEmpty() && links.isEmpty()) Found.Neither
        else Found.Card(inline, links)
    }

    /** vCard line folding: a line starting with a space or a tab
     *  continues the previous one. */
    fun unfold(text: String): List<String> {
        val lines = mutableListOf<String>()

        for (raw in text.split("\n")) {
            val line = raw.removeSuffix("\r")

            if (lines.isNotEmpty() && (line.startsWith(" ") || line.startsWith("\t")))
                // Only the single leading space or tab is removed; the rest of the continuation is
                // kept.
                lines[lines.lastIndex] += line.substring(1)
            else
                lines += line
        }

        return lines
    }

    private const val PEEK = 2048
}
