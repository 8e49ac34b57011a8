/*
 * Converts bytes to and from text over a 45-character alphabet. Each pair of bytes becomes three
 * characters with the least significant digit first, and a trailing odd byte becomes two
 * characters.
 */
package org.velneto.foodjis.pgpid

import java.io.ByteArrayOutputStream

object Base45 {
    private const val ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:"

    fun encode(bytes: ByteArray): String {
        val sb = StringBuilder((bytes.size + 1) / 2 * 3)
        var i = 0
        while (i < bytes.size) {
            if (i + 1 < bytes.size) {
                val n = ((bytes[i].toInt() and 0xff) shl 8) or (bytes[i + 1].toInt() and 0xff)
                // Example: bytes 0x41 0x42 give n = 16706, which yields the digits 11, 11 and 8,
                // and so the text "BB8".
                sb.append(ALPHABET[n % 45])
                    .append(ALPHABET[(n / 45) % 45])
                    .append(ALPHABET[n / 2025])
            } else {
                val n = bytes[i].toInt() and 0xff
                sb.append(ALPHABET[n % 45])
                    .append(ALPHABET[n / 45])
            }
            i += 2
        }

        return sb.toString()
    }

    /**
     * Strict: a 1-mod-3 length can never have come from [encode] and is treated as a broken code
     * rather than guessed at.
     */
    fun decode(text: CharSequence): ByteArray? {
        // Rejecting this length also guarantees that text[i + 1] exists on every pass. Empty text
        // yields an empty array.
        if (text.length % 3 == 1) return null

        val out = ByteArrayOutputStream(text.length / 3 * 2 + 1)
        var i = 0
        while (i < text.length) {
            val c0 = ALPHABET.indexOf(text[i])
            val c1 = ALPHABET.indexOf(text[i + 1])
            if (c0 < 0 || c1 < 0) return null

            when {
                i + 2 < text.length -> {
                    val c2 = ALPHABET.indexOf(text[i + 2]).takeIf { it >= 0 } ?: return null

                    val n = c0 + 45 * c1 + 2025 * c2
                    // Three digits can reach 44 + 45*44 + 2025*44 = 91124, which is beyond two
                    // bytes, so such groups are refused. Likewise, two digits can reach 2024,
                    // which is above one byte.
                    if (n > 0xffff) return null
                    out.write(n ushr 8)
                    out.write(n and 0xff)
                }
                else -> {
                    val n = c0 + 45 * c1
                    if (n > 0xff) return null
                    out.write(n)
                }
            }

            i += 3
        }
        return out.toByteArray()
    }
}
