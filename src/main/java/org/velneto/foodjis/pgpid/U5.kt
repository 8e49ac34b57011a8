package org.velneto.foodjis.pgpid

import java.time.DateTimeException
import java.time.LocalDateTime
import java.time.ZoneOffset

/**
 * The u5 eid: made from an instant, to the millisecond, and a place, to 0.01°.
 *
 * The body holds, in [Eid]'s alphabet, the milliseconds since 0000-01-01T00:00Z in ten characters,
 * the latitude plus 90 in hundredths of a degree in three, the longitude plus 180 in hundredths in
 * four, then the check characters.
 */
object U5 {

    /** 0000-01-01T00:00:00Z, in milliseconds since the epoch. */
    private val ORIGIN = LocalDateTime.of(0, 1, 1, 0, 0).toInstant(ZoneOffset.UTC).toEpochMilli()

    /**
     * The instant in milliseconds since the epoch, UTC, or null when the date or the time is not
     * one (a 30 February, an hour 24, a millisecond over 999) or the year is outside 0..9999. No
     * [hms] means midnight.
     */
    fun epochMs(year: Int, month: Int, day: Int, hms: Triple<Int, Int, Int>?, millisecond: Int): Long? {
        if (year !in 0..9999 || millisecond !in 0..999) return null
        val (h, m, s) = hms ?: Triple(0, 0, 0)
        return try {
            LocalDateTime.of(year, month, day, h, m, s, millisecond * 1_000_000)
                .toInstant(ZoneOffset.UTC).toEpochMilli()
        } catch (e: DateTimeException) {
            null
        }
    }

    /** The u5 eid of the instant [epochMs] (at most year 9999) at [lat], [lon], in degrees. */
    fun of(epochMs: Long, lat: Double, lon: Double): String {
        val t = epochMs - ORIGIN
        val la = Math.round((lat + 90) * 100)
        val lo = Math.round((lon + 180) * 100)
        require(t in 0 until (1L shl 50) && la in 0..18_000 && lo in 0..36_000) { "no u5 for this instant or place" }
        return "u5" + Eid.sealed(digits(t, 10) + digits(la, 3) + digits(lo, 4))
    }

    /** [value] in [width] characters of [Eid]'s alphabet, most significant first. */
    private fun digits(value: Long, width: Int): String {
        val out = CharArray(width)
        var v = value
        for (i in width - 1 downTo 0) {
            out[i] = Eid.ALPHABET[(v and 31).toInt()]
            v = v shr 5
        }
        return String(out)
    }
}
