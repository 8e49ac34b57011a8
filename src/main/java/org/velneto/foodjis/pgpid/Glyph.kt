package org.velneto.foodjis.pgpid

/** Unicode glyphs that stand in for the names of contact fields and
 *  of a few actions.
 *-----------------------------------------------------------------------------*/
object Glyph {
    /**
     * Emoji above U+FFFF are written as surrogate pairs, so these strings have length 2, unlike
     * the single-char symbols below.
     */
    const val KEY = "\uD83D\uDD11"
    const val SHARE = "\u29C9"
    const val CERTIFICATE = "\uD83D\uDCDC"

    const val CARD = "\uD83D\uDCB3"
    const val NAME = "\uD83D\uDC64"
    const val NOTE = "\u270E"
    const val LANG = "\u2690"
    const val ADDRESS = "\u2302"
    const val GEO = "\u25CE"

    const val PHONE = "\u260F"
    const val EMAIL = "\u2709"
    const val URL = "\u2197"

    /** The glyph for a User ID's field prefix, or `null` when the
     *  prefix has none. */
    fun of(userId: String): String? =
        when {
            // Case-sensitive prefix tests; none of these prefixes begins another, so their order
            // does not change the result.
            userId.startsWith ( "EMAIL" ) -> EMAIL
            userId.startsWith("TEL") -> PHONE
            userId.startsWith("ADR") -> ADDRESS
            userId.startsWith("URL") -> URL
            userId.startsWith("GEO") -> GEO
            userId.startsWith("LANG") -> LANG
            userId.startsWith("FN") -> NAME
            userId.startsWith("NOTE") -> NOTE
            else -> null
        }
}
