package org.velneto.foodjis

import android.content.Context

import java.io.File

import org.velneto.foodjis.pgpid.PinCache
import org.velneto.foodjis.pgpid.TokenCache

/** The note shown where a PIN is asked for: which cards are expected, and how long
 *  the PIN is held. */
object PinNote {
    /** The PIN hold as a user-facing label. */
    fun holdLabel(context: Context, hold: PinCache.Hold) = context.getString(
        when (hold) {
            PinCache.Hold.NEVER -> R.string.pin_hold_never
            PinCache.Hold.FIVE_MINUTES -> R.string.pin_hold_five_minutes
            PinCache.Hold.FIFTEEN_MINUTES -> R.string.pin_hold_fifteen_minutes
            PinCache.Hold.HOUR -> R.string.pin_hold_hour
            PinCache.Hold.FOUR_HOURS -> R.string.pin_hold_four_hours
            PinCache.Hold.TWELVE_HOURS -> R.string.pin_hold_twelve_hours
        })

    /** The cards expected to be used: those of the tokens for the given authentication
     *  key, or else those of the anchor's tokens. */
    fun expected(context: Context, authentication: String? = null): List<String> {
        val tokens = TokenCache(File(context.filesDir, "tokens")).list()
        // A null authentication key gives an empty match, so the anchor's tokens are used. Keys
        // compare case-insensitively.
        val matching = authentication?.let { key ->
            tokens.filter { it.authentication.equals(key, ignoreCase = true) }
        }.orEmpty()
        // No token matches the authentication key: fall back to the anchor's tokens.
        val anchor = Settings(context).anchor
        val held = matching.ifEmpty { tokens.filter { it.fingerprint.equals(anchor, ignoreCase = true) } }
        // Tokens without a card are dropped. Two tokens on the same card list it once.
        return held.mapNotNull { it.card }.distinct()
    }

    fun text(
        context: Context,
        authentication: String? = null,
        cards: List<String>? = null,
        pin: Boolean = true,
    ): String {
        val note = mutableListOf<String>()
        // A cards list passed in, even an empty one, replaces the lookup. An empty list adds no
        // card line.
        val cards = cards ?: expected(context, authentication)
        if (cards.isNotEmpty())
            note += context.getString(R.string.code_expected, cards.joinToString(", "))
        if (pin) {
            val hold = Settings(context).pinHold
            note += if (hold == PinCache.Hold.NEVER) context.getString(R.string.code_not_held)
            else context.getString(R.string.code_held_for, holdLabel(context, hold))
        }
        // The result is an empty string when there are no cards and pin is false.
        return note.joinToString("\n")
    }
}
