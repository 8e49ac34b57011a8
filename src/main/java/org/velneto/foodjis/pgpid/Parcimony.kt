package org.velneto.foodjis.pgpid

import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * When to ask about keys: log-uniform silences between bursts, short gaps
 * between the batches of a burst, and burst sizes that spread the asks
 * over [WINDOW_MS].
 */
object Parcimony {
    private const val HOUR = 3_600_000L
    /** The span over which every key should get asked. */
    const val WINDOW_MS = 5 * 24 * HOUR
    /** Anything asked less recently than this is overdue. */
    const val DUE_MS = 70 * HOUR
    /** Gaps between per-batch runs of a burst. */
    const val GAP_MIN_MS = 60_000L
    /**
     * `gap` adds one to this bound, so it is inclusive.
     */
    const val GAP_MAX_MS = 600_000L
    /** Batch sizes. */
    const val BATCH_MIN = 10
    const val BATCH_MAX = 100
    /** Length of time to stay silent between bursts, log-uniform — 2h to 48h. */
    const val CALM_MIN_MS = 2 * HOUR
    /**
     * These bounds give a mean silence of 46h / ln 24 ≈ 14.5h.
     */
    const val CALM_MAX_MS = 48 * HOUR
    /** How many times each key gets asked per window, on average. */
    private const val TIMES = 2.5
    /** Mean of the log-uniform silence. */
    private val MEAN_CALM_MS: Double = (CALM_MAX_MS - CALM_MIN_MS).toDouble() / Math.log(CALM_MAX_MS.toDouble() / CALM_MIN_MS)

    /** One silence, log-uniform between [CALM_MIN_MS] and [CALM_MAX_MS]. */
    fun calm(random: Random = Random.Default): Long =
        exp(ln(CALM_MIN_MS.toDouble()) + random.nextDouble() * (ln(CALM_MAX_MS.toDouble()) - ln(CALM_MIN_MS.toDouble()))).toLong()

    /** One gap between batches of a burst. */
    fun gap(random: Random = Random.Default): Long =
        random.nextLong(GAP_MIN_MS, GAP_MAX_MS + 1)

    /**
     * One burst's batches. [asked] maps fingerprint to last-asked time in ms;
     * every overdue key is taken, topped up at random from the rest.
     */
    fun burst(asked: Map<String, Long>, now: Long, random: Random = Random.Default): List<List<String>> {
        if (asked.isEmpty()) return emptyList()
        val herd = asked.size
        val due = asked.keys.filterTo(ArrayList()) { now - (asked[it] ?: 0L) >= DUE_MS }

        // This spreads TIMES asks per key over the window, scaled by a factor from 0.5 to 1.5. For
        // example, 1000 keys give 1000·2.5·14.5h/120h ≈ 301, then 151 to 452.
        val calls = (herd * TIMES * MEAN_CALM_MS / WINDOW_MS * (random.nextDouble() + 0.5)).roundToInt()
        // Every due key is taken, with at least BATCH_MIN keys or the whole herd if smaller, and
        // never more than the herd.
        val take = maxOf(due.size, calls, minOf(herd, BATCH_MIN)).coerceAtMost(herd)
        // Due keys are padded with random others, then everything is reshuffled so due keys are
        // spread across batches.
        val queue = (due + (asked.keys - due.toSet()).shuffled(random).take(take - due.size)).shuffled(random)
        val batches = ArrayList<List<String>>()
        var i = 0
        while (i < queue.size) {
            var next = random.nextInt(BATCH_MIN, BATCH_MAX + 1)
            val left = queue.size - i - next
            // Don't leave fewer than BATCH_MIN keys for a last batch.
            if (left in 1 until BATCH_MIN) next = if (queue.size - i > BATCH_MAX) queue.size - i - BATCH_MIN else queue.size - i
            batches += queue.subList(i, minOf(i + next, queue.size)).toList()
            // `i` may run past the end. The `subList` bound above clamps the last batch.
            i += next
        }
        return batches
    }
}
