package org.velneto.foodjis.pgpid

/** How long something is kept, in days; [FOREVER] has no bound.
 *-------------------------------------------------------------------******/
enum class Keep (val days: Int?) {
    DAY (1),
    WEEK (7),
    MONTH (30),
    THREE_MONTHS (90),
    YEAR (365),
    FOREVER (null),
    ;

    companion object {
        /**
         * Exact, case-sensitive name match; null or an unknown name gives null, not a default.
         */
        fun of(name: String?) = entries.find { it.name == name }

        val DEFAULT_USABLE = THREE_MONTHS
        val DEFAULT_UNUSABLE = MONTH
    }
}
