package org.velneto.foodjis.pgpid

/**
 * Business-card data for a [Cert]: display name from [CertDisplay], e-mail, eID, fingerprint and
 * the keyserver lookup URL.
 */
object BizCard {

    fun url(keyserver: String, fingerprint: String): String {
        // Trailing slashes are removed so the path has no doubled slash.
        val base = keyserver.trimEnd('/')
        val fpr = fingerprint.uppercase()
        return "$base/pks/lookup?op=index&fingerprint=on&search=0x$fpr"
    }

    /** The fingerprint in groups of four, five groups per line; empty lines are dropped. */
    fun fingerprintLines(fingerprint: String): List<String> =
        fingerprint.uppercase()
            .filterNot(Char::isWhitespace)
            .chunked(4)
            .let { listOf(it.take(5).joinToString(" "), it.drop(5).joinToString(" ")) }
            .let {
                // A 40-digit fingerprint gives two lines of five groups; groups after the tenth
                // all go on the second line.
                listOf(
                    it[0],
                    it[1]
                )
            }
            .filter(String::isNotEmpty)

    data class Card(
        val name: String,
        val email: String?,
        val eid: String?,
        val fingerprint: String,
        val url: String,
    )

    fun of(cert: Cert, keyserver: String): Card = Card(
        name = CertDisplay.name(cert),
        email = cert.primaryEmail ?: cert.emails.firstOrNull(),
        eid = cert.eid,
        fingerprint = cert.fingerprint.uppercase(),
        url = url(keyserver, cert.fingerprint),
    )
}
