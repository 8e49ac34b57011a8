package org.velneto.foodjis

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

/** The Web Mercator geometry behind the map. */
object Mercator {
    const val TILE = 256
    const val MIN_ZOOM = 1
    const val MAX_ZOOM = 18

    /** A tile to be displayed: which one to draw, and where to put it on the screen. */
    data class Tile(val z: Int, val x: Int, val y: Int, val left: Float, val top: Float)

    /** A geographical position. */
    data class Point(val lat: Double, val lon: Double)

    /** Mercator Y of the latitude, in tiles, at a given zoom (`[0 ; 2^z[`). */
    fun lat2y(lat: Double, z: Int): Double {
        val r = lat * PI / 180
        /**
         * The equator maps to the middle of the world: at z = 1, lat 0 gives 1.0.
         */
        val y = (1 - ln(tan(r) + 1 / cos(r)) / PI) / 2
        return y * (1 shl z)
    }

    /** Inverse of [lat2y]. */
    fun y2lat(y: Double, z: Int): Double {
        val t = PI - 2 * PI * y / (1 shl z)
        // 0.5 * (e^t - e^-t) is sinh t, so the result is atan(sinh t) in degrees.
        return atan(0.5 * (exp(t) - exp(-t))) * (180 / PI)
    }

    /**
     * -180 maps to 0 and 180 to 2^z. At z = 2, lon 0 gives 2.0.
     */
    fun lon2x(lon: Double, z: Int) = (lon + 180) / 360 * (1 shl z)

    fun x2lon(x: Double, z: Int) = x / (1 shl z) * 360 - 180

    /** Clamps the latitude to [-90, 90] and wraps the longitude into [-180, 180). */
    fun normalise(lat: Double, lon: Double): Point {
        val la = lat.coerceIn(-90.0, 90.0)
        // The double modulo keeps negatives in range: 190 becomes -170 and -190 becomes 170.
        val lo = if (lon >= -180.0 && lon < 180.0) lon else ((lon + 180) % 360 + 360) % 360 - 180
        return Point(la, lo)
    }

    /**
     * Tiles to cover a viewport centred on the given position at the given zoom. The Y axis
     * never wraps; the X axis wraps around the world.
     */
    fun tilesFor(
        lat: Double,
        lon: Double,
        z: Int,
        width: Int,
        height: Int,
    ): List<Tile> {
        if (width <= 0 || height <= 0) return emptyList()
        // 1 shl z holds up to z = 30, well above MAX_ZOOM.
        val n = 1 shl z
        val fx = lon2x(lon, z)
        val fy = lat2y(lat, z)
        // Top-left of the viewport, in projected pixels.
        val left = width / 2.0 - fx * TILE
        val top = height / 2.0 - fy * TILE
        // These indices cover every tile touched by the viewport, so they may fall outside 0 until
        // n.
        val tx0 = floor(-left / TILE).toInt()
        val tx1 = floor((width - left) / TILE).toInt()
        val ty0 = floor(-top / TILE).toInt()
        val ty1 = floor((height - top) / TILE).toInt()
        val out = ArrayList<Tile>()
        for (ty in ty0..ty1) {
            // Rows beyond the poles are dropped rather than wrapped.
            if (ty !in 0 until n) continue
            for (tx in tx0..tx1) {
                out += Tile(
                    z = z,
                    x = ((tx % n) + n) % n, // wraps around
                    y = ty,
                    left = (left + tx * TILE).toFloat(),
                    top = (top + ty * TILE).toFloat(),
                )
            }
        }
        return out
    }

    /** The position lying a pixel offset (dx, dy) away from the given one, at the given zoom. */
    fun pointAt(lat: Double, lon: Double, z: Int, dx: Float, dy: Float): Point =
        normalise(
            y2lat(lat2y(lat, z) + dy / TILE, z),
            x2lon(lon2x(lon, z) + dx / TILE, z),
        )
}
