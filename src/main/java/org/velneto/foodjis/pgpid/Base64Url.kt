/*
 * Converts bytes to and from URL-safe base64. encode emits four characters per three bytes with
 * '=' padding, and decode streams six-bit values through a bit buffer.
 */
package org.velneto.foodjis.pgpid

import java.io.ByteArrayOutputStream

object Base64Url {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"

    fun encode(bytes: ByteArray): String {
        val sb = StringBuilder((bytes.size + 2) / 3 * 4)
        var i = 0
        while (i < bytes.size) {
            var n = ((bytes[i].toInt() and 0xff) shl 16)
            if (i + 1 < bytes.size) n = n or ((bytes[i + 1].toInt() and 0xff) shl 8)
            if (i + 2 < bytes.size) n = n or (bytes[i + 2].toInt() and 0xff)

            sb.append(ALPHABET[(n shr 18) and 0x3f])
            sb.append(ALPHABET[(n shr 12) and 0x3f])
            // Example: the single byte 0x4D gives "TQ==".
            sb.append(if (i + 1 < bytes.size) ALPHABET[(n shr 6) and 0x3f] else '=')
            sb.append(if (i + 2 < bytes.size) ALPHABET[n and 0x3f] else '=')
            i += 3
        }
        return sb.toString()
    }

    fun decode(text: CharSequence): ByteArray? {
        val out = ByteArrayOutputStream(text.length * 3 / 4)
        var buffer = 0
        var bits = 0
        for (c in text) {
            // Decoding stops at the first '='. Leftover bits fewer than eight are dropped, and any
            // other character outside the alphabet returns null.
            if (c == '=') break
            val v = ALPHABET.indexOf(c).takeIf { it >= 0 } ?: return null
            buffer = (buffer shl 6) or v
            // bits counts the undecoded bits still held in buffer. Once six more bring it to eight
            // or more, one byte is written from just above the remaining bits.
            if (bits + 6 >= 8) {
                bits += 6 - 8
                out.write((buffer shr bits) and 0xff)
            } else {
                bits += 6
            }
        }
        return out.toByteArray()
    }
}
