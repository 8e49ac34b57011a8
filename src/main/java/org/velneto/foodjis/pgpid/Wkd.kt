package org.velneto.foodjis.pgpid

import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Locale

/** The Web Key Directory: where a domain publishes the keys of its addresses. */
object Wkd {

    private const val ZBASE32 = "ybndrfg8ejkmcpqxot1uwisza345h769"

    /**
     * The WKD URLs of [address] (as [Property.addressOf] reads it): the advanced method's, then the
     * direct method's. Empty when the text carries no address.
     */
    fun urls(address: String): List<String> {
        val mail = Property.addressOf(address) ?: return emptyList()
        val local = mail.substringBeforeLast('@')
        val domain = mail.substringAfterLast('@').lowercase(Locale.ROOT)
        // The local part is hashed lower-cased and passed as it was written.
        val hash = zbase32(MessageDigest.getInstance("SHA-1").digest(local.lowercase(Locale.ROOT).toByteArray(Charsets.UTF_8)))
        val l = URLEncoder.encode(local, "UTF-8")
        return listOf(
            "https://openpgpkey.$domain/.well-known/openpgpkey/$domain/hu/$hash?l=$l",
            "https://$domain/.well-known/openpgpkey/hu/$hash?l=$l",
        )
    }

    /** z-base-32 of [bytes], five bits to a character, the last one padded with zero bits. */
    private fun zbase32(bytes: ByteArray): String {
        val bits = bytes.size * 8
        val out = StringBuilder()
        for (start in 0 until bits step 5) {
            var v = 0
            for (b in start until start + 5) {
                val bit = if (b < bits) (bytes[b / 8].toInt() shr (7 - b % 8)) and 1 else 0
                v = (v shl 1) or bit
            }
            out.append(ZBASE32[v])
        }
        return out.toString()
    }
}
