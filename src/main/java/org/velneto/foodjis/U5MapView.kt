package org.velneto.foodjis

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View

/**
 * A Web Mercator map to pick a position: drag it to pan, the mark at the centre is the position.
 * No tile server is reached: each tile is drawn as a plain placeholder square.
 */
class U5MapView(context: Context) : View(context) {

    private var lat = 0.0
    private var lon = 0.0
    private var zoom = 2
    private var onMoved: (Double, Double) -> Unit = { _, _ -> }

    private val tile = Paint().apply { color = context.getColor(R.color.base_100) }
    private val edge = Paint().apply {
        color = context.getColor(R.color.base_300)
        style = Paint.Style.STROKE
        strokeWidth = resources.displayMetrics.density
    }
    private val mark = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.brand_primary)
        style = Paint.Style.STROKE
        strokeWidth = 2 * resources.displayMetrics.density
    }

    /** Where the last touch was, while a drag goes on. */
    private var lastX = 0f
    private var lastY = 0f
    private var dragged = false

    init {
        setBackgroundColor(context.getColor(R.color.base_200))
    }

    /** [moved] gets the centre's latitude and longitude once a pan ends. */
    fun setOnMoved(moved: (lat: Double, lon: Double) -> Unit) {
        onMoved = moved
    }

    /** Centres the map on a position, at [zoom] (the current one unless given). */
    fun moveTo(lat: Double, lon: Double, zoom: Int = this.zoom) {
        val p = Mercator.normalise(lat.coerceIn(-MAX_LAT, MAX_LAT), lon)
        this.lat = p.lat
        this.lon = p.lon
        this.zoom = zoom.coerceIn(Mercator.MIN_ZOOM, Mercator.MAX_ZOOM)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = Mercator.TILE.toFloat()
        for (t in Mercator.tilesFor(lat, lon, zoom, width, height)) {
            canvas.drawRect(t.left, t.top, t.left + size, t.top + size, tile)
            canvas.drawRect(t.left, t.top, t.left + size, t.top + size, edge)
        }
        val d = resources.displayMetrics.density
        val x = width / 2f
        val y = height / 2f
        canvas.drawCircle(x, y, 8 * d, mark)
        canvas.drawLine(x - 12 * d, y, x + 12 * d, y, mark)
        canvas.drawLine(x, y - 12 * d, x, y + 12 * d, mark)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A scrolling parent must not take the drag away from the map.
                parent?.requestDisallowInterceptTouchEvent(true)
                lastX = event.x
                lastY = event.y
                dragged = false
            }
            MotionEvent.ACTION_MOVE -> {
                // The map follows the finger, so the centre moves the other way.
                val p = Mercator.pointAt(lat, lon, zoom, lastX - event.x, lastY - event.y)
                lastX = event.x
                lastY = event.y
                dragged = true
                moveTo(p.lat, p.lon)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragged) onMoved(lat, lon)
                dragged = false
            }
        }
        return true
    }

    private companion object {
        /** The Mercator world ends here; beyond it there is no map to pan to. */
        const val MAX_LAT = 85.0511
    }
}
