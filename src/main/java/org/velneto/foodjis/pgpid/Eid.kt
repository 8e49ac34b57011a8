package org.velneto.foodjis.pgpid

/**
 * Identity ids ("eids"): `u4` followed by a body made from a person's papers (see [U4]), or `u5`
 * followed by a body made from a place and an instant (see [U5]).
 *
 * A body is written in a lower-case base32 alphabet and ends in two check characters over the rest
 * of it, so a mistyped eid is told from a sound one. The older spelling puts a `=` after the kind
 * (`u4=…`); it is read as the same eid, which is always given back as `u4…`.
 */
object Eid {

    /** The alphabet bodies are written in. */
    internal const val ALPHABET = "abcdefghijklmnopqrstuvwxyz234567"

    /** Characters in a sound body, check characters included, per kind. */
    internal const val U4_BODY = 25
    internal const val U5_BODY = 19

    /**
     * An eid token in either spelling, not glued to a letter or digit on either side, as in
     * `UID:urn:eid:u4…` or `Ann Lee u4=… <ann@example.org>`.
     */
    private val token = Regex("(?<![A-Za-z0-9])u([45])=?([a-z2-7]+)(?![A-Za-z0-9])")

    /** The canonical spelling alone, as [bodyIsSound] takes it. */
    private val canonical = Regex("u([45])([a-z2-7]+)")

    /** The first sound eid [text] carries, in the canonical spelling; null when it carries none. */
    fun of(text: String?): String? =
        if (text == null) null
        else token.findAll(text).map { "u" + it.groupValues[1] + it.groupValues[2] }.firstOrNull(::bodyIsSound)

    /** The eid [text] is, when the text (trimmed) is one whole sound eid and nothing else. */
    fun bare(text: String?): String? =
        text?.trim()?.let { token.matchEntire(it) }
            ?.let { "u" + it.groupValues[1] + it.groupValues[2] }?.takeIf(::bodyIsSound)

    /**
     * Whether [eid], in the canonical spelling, is well formed — its kind, the alphabet, the length
     * of its body — and its check characters are right.
     */
    fun bodyIsSound(eid: String): Boolean {
        val m = canonical.matchEntire(eid) ?: return false
        val body = m.groupValues[2]
        val size = if (m.groupValues[1] == "4") U4_BODY else U5_BODY
        return body.length == size && sealed(body.dropLast(2)) == body
    }

    /**
     * [payload] followed by its two check characters: the sum of its values, then the sum of its
     * values each weighted by its position, both modulo 32. The first catches any one character
     * changed, the second any two neighbours swapped.
     */
    internal fun sealed(payload: String): String {
        var plain = 0
        var weighted = 0
        payload.forEachIndexed { i, c ->
            val v = ALPHABET.indexOf(c)
            plain += v
            weighted += (i + 1) * v
        }
        return payload + ALPHABET[plain % 32] + ALPHABET[weighted % 32]
    }
}
