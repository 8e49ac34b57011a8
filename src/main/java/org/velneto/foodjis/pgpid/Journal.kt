package org.velneto.foodjis.pgpid

import android.content.Context
import kotlin.collections.ArrayDeque

/** A bounded in-memory log: what was asked, what was said, what was
 *  done, and what went wrong.
 *-----------------------------------------------------------------*/
object Journal {

    /** How a line reads. */
    enum class Tone { ASKED, SAID, DONE, WARNED, FAILED }

    /** A string resource and its format arguments, resolved against a
     *  [Context] only when the line is shown. */
    data class Line(val at: Long, val tone: Tone, val message: Int, val args: List<Any>) {
        /**
         * Resolved at display time in the current locale; args must fit the resource's format
         * specifiers.
         */
        fun text(context: Context): String =
            context.getString(message, *args.toTypedArray())
    }

    /** Lines kept; beyond this the oldest are dropped. */
    private const val MAX = 800

    /** Called after each new line is added. */
    @Volatile
    var watcher: (() -> Unit)? = null

    private val lines = ArrayDeque<Line>()

    fun asked(message: Int, vararg args: Any) = add(Tone.ASKED, message, args)

    fun said(message: Int, vararg args: Any) = add(Tone.SAID, message, args)

    fun done(message: Int, vararg args: Any) = add(Tone.DONE, message, args)

    fun warned(message: Int, vararg args: Any) = add(Tone.WARNED, message, args)

    fun failed(message: Int, vararg args: Any) = add(Tone.FAILED, message, args)

    /** Puts back a line with its original timestamp, without notifying
     *  [watcher]. */
    fun restore(at: Long, tone: Tone, message: Int, vararg args: Any) = synchronized(this) {
        // Appended at the tail whatever at is, so order is insertion order, not time order.
        lines.addLast(Line(at, tone, message, args.toList()))
        while (lines.size > MAX) lines.removeFirst()
    }

    @Synchronized fun lines(): List<Line> = lines.toList()

    @Synchronized fun clear() = lines.clear()

    private fun add(tone: Tone, message: Int, args: Array<out Any>) {
        synchronized(this) {
            lines.addLast(Line(System.currentTimeMillis(), tone, message, args.toList()))
            while (lines.size > MAX) lines.removeFirst()
        }
        // Invoked outside the lock so a slow watcher does not block other writers; more lines may
        // exist by the time it runs.
        watcher?.invoke()
    }
}
