package org.velneto.foodjis.pgpid

/** How far the user relies on a key's certifications of others, from none at all to full. */
enum class Credit {
    NEVER, NONE, MARGINAL, FULL;

    companion object {
        /** What a key has until the user says otherwise. */
        val DEFAULT = NONE

        /** Exact, case-sensitive name match; null or an unknown name gives null. */
        fun of(name: String?): Credit? = entries.find { it.name == name }
    }
}
