package org.velneto.foodjis.pgpid

import java.util.Locale

/**
 * GnuPG's ownertrust export format — `<fingerprint>:<level>:` lines, like
 * `gpg --export-ownertrust` writes — and planning their import.
 */
object Ownertrust {
    /** Only the low bits of a level carry the trust. */
    private const val TRUST_MASK = 15

    /** GnuPG's ownertrust level digits. */
    const val NEVER = 3
    const val MARGINAL = 4
    const val FULL = 5

    /**
     * A fingerprint is 16 or more hex digits, a level one to three digits, and the trailing colon
     * is required. The whole trimmed line must match.
     */
    private val LINE = Regex("^([0-9A-Fa-f]{16,}):([0-9]{1,3}):$")

    /** The level digit written for [credit], or null when there is nothing to write. */
    fun numberOf(credit: Credit): Int? = when (credit) {
        Credit.NEVER -> NEVER
        Credit.MARGINAL -> MARGINAL
        Credit.FULL -> FULL
        Credit.NONE -> null
    }

    /** The credit a level stands for, or null for levels that say nothing. */
    fun creditOf(value: Int): Credit? = when (value and TRUST_MASK) {
        // Only the low four bits count. For example, 21 masks to 5 (FULL), every masked value from
        // 5 to 15 reads as FULL, and 0 to 2 give null.
        NEVER -> Credit.NEVER
        MARGINAL -> Credit.MARGINAL
        in FULL..TRUST_MASK -> Credit.FULL
        else -> null
    }

    /** Export lines for [credits], leaving out [anchor], sorted by fingerprint. */
    fun export(credits: Map<String, Credit>, anchor: String?): String =
        credits.entries
            .filter { !it.key.equals(anchor, ignoreCase = true) }
            .mapNotNull { (key, value) -> numberOf(value)?.let { key.uppercase(Locale.ROOT) to it } }
            .sortedBy { it.first }
            .joinToString("") { (fingerprint, level) -> "$fingerprint:$level:\n" }

    /**
     * The `fingerprint to level` pairs in [text], ignoring blank and `#` lines —
     * or null when there are none or any line is malformed.
     */
    fun parse(text: String): List<Pair<String, Int>>? {
        // Lines are trimmed first, so indented `#` lines and whitespace-only lines are dropped
        // too.
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        // A text with nothing but blanks and comments gives null, not an empty list.
        if (lines.isEmpty()) return null
        // The `return null` inside `map` leaves `parse` itself, so one bad line rejects the whole
        // text.
        return lines.map { line ->
            val match = LINE.matchEntire(line) ?: return null
            // Fingerprints come back uppercased. The level has at most three digits, so `toInt`
            // cannot overflow.
            match.groupValues[1].uppercase(Locale.ROOT) to match.groupValues[2].toInt()
        }
    }

    /** Why a line never became a [Step]. */
    enum class Skip { ANCHOR, SIGNER, SILENT, KEPT, MISSING }

    class Plan(val steps: List<Step>, val skipped: Map<Skip, Int>) {
        /** How many steps make this change. */
        fun count(change: Change) = steps.count { it.change == change }
    }

    class Step(val fingerprint: String, val from: Credit, val to: Credit, val change: Change)

    enum class Change { NEW, RAISED, LOWERED, SAME }

    /**
     * This is only consulted after equal and NONE credits are handled, so NONE's rank is never
     * compared.
     */
    private fun rank(credit: Credit): Int = when (credit) {
        Credit.NEVER -> 1
        Credit.MARGINAL -> 2
        Credit.FULL -> 3
        Credit.NONE -> 0
    }

    /** Which credits an import may overwrite. */
    enum class Rule { PGPID, UNSET, ANY }

    /**
     * The steps importing [lines] under [rule] would take, and a count of
     * the lines skipped for each reason.
     */
    fun plan(
        lines: List<Pair<String, Int>>,
        held: (String) -> Credit,
        rule: Rule,
        anchor: String?,
        signer: String?,
        present: (String) -> Boolean,
    ): Plan {
        val steps = ArrayList<Step>()
        val skipped = LinkedHashMap<Skip, Int>()

        // Only reasons that actually occurred get a key. Keys keep the order they first occurred
        // in.
        fun count(why: Skip) { skipped[why] = (skipped[why] ?: 0) + 1 }

        for ((fingerprint, level) in lines) {
            val to = creditOf(level)
            when {
                // Anchor and signer are checked before the level, so their lines count as ANCHOR
                // or SIGNER even when the level says nothing.
                anchor.equals(fingerprint, ignoreCase = true) -> count(Skip.ANCHOR)
                signer.equals(fingerprint, ignoreCase = true) -> count(Skip.SIGNER)
                to == null -> count(Skip.SILENT)
                // Presence is only asked about lines with a meaningful level.
                !present(fingerprint) -> count(Skip.MISSING)
                else -> {
                    val from = held(fingerprint)
                    val overwrite = when (rule) {
                        Rule.ANY -> true
                        Rule.UNSET -> from == Credit.NONE
                        // PGPID never overwrites NEVER and never lowers FULL to MARGINAL, but it
                        // does lower either FULL or MARGINAL to NEVER.
                        Rule.PGPID -> from != Credit.NEVER &&
                              !(from == Credit.FULL && to == Credit.MARGINAL)
                    }
                    // Steps that change nothing are still planned, as SAME.
                    if (overwrite) steps += Step(fingerprint, from, to, changeOf(from, to))
                    else count(Skip.KEPT)
                }
            }
        }
        return Plan(steps, skipped)
    }

    private fun changeOf(from: Credit, to: Credit) = when {
        // SAME is tested before NEW. Any step from NONE is NEW, never RAISED.
        from == to -> Change.SAME
        from == Credit.NONE -> Change.NEW
        rank(to) > rank(from) -> Change.RAISED
        else -> Change.LOWERED
    }

}
