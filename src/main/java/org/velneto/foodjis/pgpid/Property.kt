package org.velneto.foodjis.pgpid

/**
 * The details a cert's user ids carry: its e-mail addresses and the vCard properties the fiche
 * shows.
 */
object Property {

    /** Accepts one '@', no whitespace or angle brackets, and at least one dot after the '@'. */
    private val bracketed = Regex("<([^<>@\\s]+@[^<>@\\s]+\\.[^<>@\\s]+)>")

    /** The kinds of detail the fiche shows, each with the vCard [property] its user id starts with. */
    enum class Kind(val property: String) {
        NAME("FN"),
        EMAIL("EMAIL"),
        PHONE("TEL"),
        ADDRESS("ADR"),
        URL("URL"),
        GEO("GEO"),
        LANG("LANG"),
        NOTE("NOTE"),
        ;

        /** The user id carrying [value] as this kind, e.g. `FN:Ann Lee`; the value is escaped. */
        fun uidFor(value: String): String = "$property:${VCard.escape(value)}"

        companion object {
            /** The kind of detail [uid] carries, or null for a plain user id or another property. */
            fun ofUid(uid: String): Kind? = VCard.propertyOf(uid)?.let { p -> entries.find { it.property == p } }
        }
    }

    /**
     * The e-mail address [uid] carries, read as [Cert] reads it: a bracketed address wins; a bare
     * user id counts only when it has no space or colon and would match once bracketed.
     */
    fun addressOf(uid: String): String? {
        bracketed.find(uid)?.let { return it.groupValues[1] }
        val trimmed = uid.trim()
        return if (!trimmed.contains(' ') && !trimmed.contains(':') &&
            bracketed.matches("<$trimmed>")
        ) trimmed else null
    }

    /** Those of [uids] that carry the address [uid] carries; just [uid] itself when it carries none. */
    fun sameAddress(uids: List<String>, uid: String): List<String> {
        val address = addressOf(uid) ?: return uids.filter { it == uid }
        return uids.filter { addressOf(it) == address }
    }

    /** A new user id for [address], one that [Cert] lists among its emails. */
    fun emailUid(address: String): String = "<${address.trim()}>"
}
