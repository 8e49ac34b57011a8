package org.velneto.foodjis.pgpid

/** Filtering for the contact list.
 *
 *  Matching is a plain case-insensitive substring relation, on four
 *  fields: the standing User IDs, the email assertions, the eid, and
 *  the hex fingerprint. The fingerprint is matched against the term
 *  with all whitespace removed. */
object Contacts {
    fun matches(cert: Cert, needle: String): Boolean {
        val term = needle.trim().lowercase()

        // An empty or all-whitespace needle matches every contact, so this agrees with filter on
        // blank input.
        if (term.isEmpty()) return true
        // Only the fingerprint check uses this, so a pasted "ab12 cd34" still matches a
        // fingerprint containing "ab12cd34".
        val stripped = term.filterNot(Char::isWhitespace)

        if (cert.standingUserIds.any { it.lowercase().contains(term) })
            return true

        if (cert.emails.any { it.lowercase().contains(term) })
            return true

        if (cert.eid?.lowercase()?.contains(term) == true)
            return true

        return cert.fingerprint.lowercase().contains(stripped)
    }

    /** The contacts whose [Cert.standingUserIds], [Cert.emails], eid or
     *  fingerprint match [needle]. The input order is kept; a blank
     *  term matches everything. */
    fun filter(certs: List<Cert>, needle: String): List<Cert> =
        if (needle.isBlank()) certs else certs.filter { matches(it, needle) }
}
