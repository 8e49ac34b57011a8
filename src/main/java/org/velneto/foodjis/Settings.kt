package org.velneto.foodjis

import android.content.Context
import android.content.SharedPreferences
import org.velneto.foodjis.pgpid.AutoExpire
import org.velneto.foodjis.pgpid.CertStore
import org.velneto.foodjis.pgpid.Credit
import org.velneto.foodjis.pgpid.Keep
import org.velneto.foodjis.pgpid.Keyserver
import org.velneto.foodjis.pgpid.PinCache
import org.velneto.foodjis.pgpid.Wot
import java.util.Locale

/**
 * Stored state, in two places:
 *  - `conf` SharedPreferences: the choices (keyservers, what to keep,
 *    auto-expiry, PIN hold, persistence, SSH agent).
 *  - `token` SharedPreferences: the anchor fingerprint, the credits per
 *    fingerprint, their undo entry and when each signer was last seen.
 */
class Settings(context: Context) {

    /**
     * Choices and the anchor/credit data live in two separate preference files. Each accessor must
     * use the one its key belongs to, or it will read nothing back.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("conf", Context.MODE_PRIVATE)
    private val token: SharedPreferences =
        context.getSharedPreferences("token", Context.MODE_PRIVATE)

    /** The keyservers, one per line; the defaults if none are stored. */
    var keyservers: List<String>
        get() = prefs.getString(KEYSERVERS, null)?.split('\n')
            ?.let { Keyserver.servers(it).ifEmpty { null } }
            ?: Keyserver.DEFAULT_SERVERS
        set(value) = prefs.edit().putString(
            KEYSERVERS, Keyserver.servers(value).joinToString("\n")
        ).apply()

    /** What to keep of usable and of unusable certs. */
    var keepUsable: Keep
        get() = Keep.of(prefs.getString(KEEP_USABLE, null)) ?: Keep.DEFAULT_USABLE
        set(value) = prefs.edit().putString(KEEP_USABLE, value.name).apply()

    var keepUnusable: Keep
        get() = Keep.of(prefs.getString(KEEP_UNUSABLE, null)) ?: Keep.DEFAULT_UNUSABLE
        set(value) = prefs.edit().putString(KEEP_UNUSABLE, value.name).apply()

    var autoExpire: AutoExpire
        get() = AutoExpire.named(prefs.getString(AUTO_EXPIRE, null))
        set(value) = prefs.edit().putString(AUTO_EXPIRE, value.name).apply()

    /** Fingerprint of the anchor cert; setting it notifies [onAnchor]. */
    var anchor: String?
        get() = token.getString(ANCHOR, null)
        set(value) {
            // A null anchor removes the key rather than storing a value, so the getter's default
            // of null applies again.
            token.edit().also { if (value == null) it.remove(ANCHOR) else it.putString(ANCHOR, value) }
                .apply()
            // The listener runs after apply(). apply() updates the in-memory preferences at once,
            // so a listener reading anchor sees the new value.
            onAnchor?.invoke()
        }

    var pinHold: PinCache.Hold
        get() = PinCache.Hold.of(prefs.getString(PIN_HOLD, null)) ?: PinCache.Hold.DEFAULT
        set(value) {
            prefs.edit().putString(PIN_HOLD, value.name).apply()
            // Cached PINs are dropped so the new hold takes effect from now, not from when each
            // PIN was entered.
            PinCache.forget()
        }

    var askEvery: Boolean
        get() = prefs.getBoolean(ASK_EVERY, false)
        set(value) = prefs.edit().putBoolean(ASK_EVERY, value).apply()

    var persistent: Boolean
        get() = prefs.getBoolean(PERSISTENT, true)
        set(value) = prefs.edit().putBoolean(PERSISTENT, value).apply()

    var sshAgent: Boolean
        get() = prefs.getBoolean(SSH_AGENT, false)
        set(value) = prefs.edit().putBoolean(SSH_AGENT, value).apply()

    fun keyserver() = Keyserver(keyservers, askEvery)

    /** The credits recorded per fingerprint. */
    val credits: Map<String, Credit>
        get() = token.all.mapNotNull { (key, value) ->
            if (!key.startsWith(CREDIT)) null else
                Credit.of(value as? String)?.let { key.removePrefix(CREDIT) to it }
        }.toMap()

    /** The credit recorded for a fingerprint - the default, if nothing. */
    fun creditOf(fingerprint: String) =
        Credit.of(token.getString(CREDIT + fingerprint, null)) ?: Credit.DEFAULT

    /** Sets a single credit; the default is stored as no entry at all. */
    fun setCredit(fingerprint: String, credit: Credit) =
        token.edit().also {
            // Since the default is never stored, credits lists only fingerprints whose credit
            // differs from the default.
            if (credit == Credit.DEFAULT) it.remove(CREDIT + fingerprint) else
                it.putString(CREDIT + fingerprint, credit.name)
        }.apply()

    /**
     * Applies a batch of credit changes, remembering what they replace,
     * so that the batch can be undone with [undoCredits].
     */
    fun applyCredits(changes: Map<String, Credit>, label: String, now: Long = System.currentTimeMillis()) {
        // This must run before the loop below. creditOf reads the current value, so after
        // setCredit it would record the new credit instead of the one replaced.
        val previous = changes.keys.joinToString(",") { "$it=${creditOf(it).name}" }
        for ((fingerprint, credit) in changes) setCredit(fingerprint, credit)
        // The entry reads "at|label|fp=name,fp=name". A '|' in the label becomes a space, so the
        // later split with limit 3 still ends the label at the second '|'.
        token.edit().putString(CREDITS_UNDO, "$now|${label.replace('|', ' ')}|$previous").apply()
    }

    /** The last batch credit change, if any. */
    val creditsUndo: CreditsUndo?
        get() {
            val line = token.getString(CREDITS_UNDO, null) ?: return null
            // An entry with fewer than three fields is treated as no undo at all.
            val fields = line.split("|", limit = 3).takeIf { it.size == 3 } ?: return null
            // An unreadable time gives 0. The count is the number of comma-separated "fp=name"
            // pairs.
            return CreditsUndo(fields[0].toLongOrNull() ?: 0L, fields[1], fields[2].split(",").size)
        }

    /**
     * Cancels the last batch change: each credit is set back to
     * what it was before.
     *
     * @return the number of credits restored.
     */
    fun undoCredits(): Int {
        val line = token.getString(CREDITS_UNDO, null) ?: return 0
        val fields = line.split("|", limit = 3)
        // Pairs without '=' are skipped. An unknown credit name restores the default, which
        // removes the entry.
        val undone = fields.getOrNull(2)?.split(",")?.mapNotNull {
            it.split("=", limit = 2).takeIf { pair -> pair.size == 2 }
                ?.let { pair -> pair[0] to (Credit.of(pair[1]) ?: Credit.DEFAULT) }
        } ?: return 0
        for ((fingerprint, credit) in undone) setCredit(fingerprint, credit)
        // The entry is removed after restoring, so a second undo returns 0 instead of applying the
        // same values again.
        token.edit().remove(CREDITS_UNDO).apply()
        return undone.size
    }

    /**
     * When this signer's credits were last seen, in millis, or `null` if never.
     * Keyed on uppercase.
     */
    fun creditsSeen(signer: String) =
        token.getLong(CREDITS_SEEN + signer.uppercase(Locale.ROOT), -1L).takeIf { it >= 0 }

    /**
     * Keys are uppercased here and in creditsSeen, so a signer given in either case maps to the
     * same entry.
     */
    fun setCreditsSeen(signer: String, at: Long) =
        token.edit().putLong(CREDITS_SEEN + signer.uppercase(Locale.ROOT), at).apply()

    /** The web of trust of the store, seen from the anchor (see `Wot.seenFrom`). */
    fun wot(store: CertStore) = Wot.seenFrom(store, anchor, credits)

    /** Undo entry of a batch credit change. */
    class CreditsUndo(val at: Long, val label: String, val count: Int)

    /**
     * These strings are the stored key names. Changing one loses the value already stored under
     * it.
     */
    companion object {
        const val KEYSERVERS = "keyservers"
        const val KEEP_USABLE = "keep_usable"
        const val KEEP_UNUSABLE = "keep_unusable"
        const val AUTO_EXPIRE = "auto-expire"
        const val ANCHOR = "last_fpr"
        const val PIN_HOLD = "pin_hold"
        const val ASK_EVERY = "keyservers_ask_every"
        const val PERSISTENT = "persistent"
        const val SSH_AGENT = "ssh_agent"
        const val CREDIT = "credit:"
        const val CREDITS_SEEN = "credits_seen:"
        const val CREDITS_UNDO = "credits_undo"

        /** Called whenever the anchor is set. */
        @Volatile
        var onAnchor: (() -> Unit)? = null
    }
}
