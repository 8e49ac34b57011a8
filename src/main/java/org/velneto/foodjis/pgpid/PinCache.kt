package org.velneto.foodjis.pgpid

/**
 * A card PIN held in memory for a time the user chooses, so operations can
 * run one after another. Only one card's PIN is held, and only in this
 * process.
 */
object PinCache {
    /** How long to hold a PIN. The default is [FIFTEEN_MINUTES]. */
    enum class Hold(val minutes: Int) {
        NEVER(0), FIVE_MINUTES(5), FIFTEEN_MINUTES(15), HOUR(60),
        FOUR_HOURS(240), TWELVE_HOURS(720);

        companion object {
            val DEFAULT = FIFTEEN_MINUTES

            /** The hold named [name]; `SESSION` maps to [TWELVE_HOURS]. */
            fun of(name: String?): Hold? =
                if (name == "SESSION") TWELVE_HOURS
                else entries.firstOrNull { it.name == name }
        }
    }

    /** The card the held PIN belongs to — never handed out for another one. */
    private var card: String? = null

    /** The PIN itself. */
    private var code: String? = null

    /** When [code] expires. */
    private var until: Long? = null

    /** Called after a PIN is remembered or forgotten, expiry included. */
    @Volatile
    var onChange: (() -> Unit)? = null

    /** When the held PIN expires, or null when nothing is held. */
    @Synchronized
    fun deadline(now: Long = System.currentTimeMillis()): Long? =
        if (holdsAnything(now)) until else null

    /** Remember a PIN for one card. Replaces anything held. */
    fun remember(cardId: String, pin: String, hold: Hold, now: Long = System.currentTimeMillis()) {
        // NEVER drops any held PIN instead of holding one with no time left.
        if (hold == Hold.NEVER) { forget(); return }
        synchronized(this) {
            card = cardId; code = pin
            // For TWELVE_HOURS this adds 720 × 60,000 = 43,200,000 ms.
            until = now + hold.minutes * 60_000L
        }
        // `onChange` runs after the lock is released.
        onChange?.invoke()
    }

    /** The PIN for [cardId], or null. Forgets an expired one. */
    @Synchronized
    fun of(cardId: String, now: Long = System.currentTimeMillis()): String? {
        // A PIN counts as expired from the deadline itself onward. An expired PIN is forgotten
        // whichever card is asked about.
        until?.let { if (now >= it) { forget(); return null } }
        return if (card == cardId) code else null
    }

    /** Minutes left on this card's hold — null when not held. */
    @Synchronized
    fun minutesLeft(cardId: String, now: Long = System.currentTimeMillis()): Int? {
        if (of(cardId, now) == null) return null
        val ending = until ?: return Int.MAX_VALUE
        // For example, 61 seconds left reads as 2 minutes and exactly 60 seconds as 1.
        return ((ending - now + 59_999) / 60_000).toInt() // round up
    }

    /** The held card and PIN, if any. */
    @Synchronized
    fun held(now: Long = System.currentTimeMillis()): Pair<String, String>? {
        if (!holdsAnything(now)) return null
        val card = card ?: return null
        return code?.let { card to it }
    }

    /** Whether a PIN is still held; an expired one gets forgotten. */
    @Synchronized
    fun holdsAnything(now: Long = System.currentTimeMillis()): Boolean {
        until?.let { if (now >= it) forget() } // expiry is a form of forgetting
        return code != null
    }

    /** Drops whatever is held, and tells [onChange] if anything was. */
    fun forget() {
        val held = synchronized(this) {
            val held = code != null
            card = null; code = null; until = null
            held
        }
        // `onChange` fires only when something was actually dropped, so repeated forgets notify
        // once.
        if (held) onChange?.invoke()
    }
}
