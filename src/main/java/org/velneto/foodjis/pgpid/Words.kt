package org.velneto.foodjis.pgpid

/**
 * Localized text for code that has no string resources of its own. [text] and [plural] are set
 * at startup; using them before that throws.
 */
object Words {
    /** Looks up a string by id, formatted with the arguments. */
    @Volatile
    var text: (Int, Array<out Any>) -> String = { id, _ -> error("Words not set up: string $id") }

    /** Looks up a plural by id and count, formatted with the arguments. */
    @Volatile
    var plural: (Int, Int, Array<out Any>) -> String = { id, _, _ -> error("Words not set up: plurals $id") }

    /** A string by id. */
    fun of(id: Int, vararg args: Any): String = text(id, args)

    /** A plural by [count]. */
    fun count(id: Int, count: Int, vararg args: Any): String = plural(id, count, args)
}
