package org.velneto.foodjis.pgpid

/** How long a key with no end date of its own lives, in [days] from its creation. */
enum class AutoExpire(val days: Int) {
    YEAR(365),
    TWO_YEARS(730),
    THREE_YEARS(1095),
    FIVE_YEARS(1826),
    ;

    companion object {
        val DEFAULT = TWO_YEARS

        /** The entry of that exact name; null or an unknown name gives [DEFAULT]. */
        fun named(name: String?): AutoExpire = entries.find { it.name == name } ?: DEFAULT
    }
}
