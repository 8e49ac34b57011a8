/*
 * Builds a form that turns a position and an observed instant into a u5 EID. Every field edit, map
 * pan or location fix funnels into update(), which parses the coordinates, date and time, asks U5
 * for the epoch and EID, shows the result, recentres the map and then calls onChange. locate()
 * checks coarse permission, then either uses a cached fix or registers a one-shot listener with a
 * timeout. The waiting field is the shared state that waitForOne, arrive, forget and the timeout
 * use to agree on whether a request is still pending.
 */
package org.velneto.foodjis

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Calendar
import java.util.Locale
import org.velneto.foodjis.pgpid.U5

/**
 * The u5 EID maker: a position (pan the map, or fill latitude/longitude by
 * hand, or ask for "here") and the instant it was observed (date, time and
 * milliseconds).
 */
class U5Make(private val context: Activity, private val onChange: () -> Unit) {

    /**
     * These text fields hold the coordinates that update() reads; place() writes into them, and
     * map pans and location fixes reach update() only through them.
     */
    private val latitude = number(R.string.u5_lat)
    private val longitude = number(R.string.u5_lon)
    private val map: U5MapView
    private val here: Button
    private val note: TextView
    private val date: DateFields
    private val time: EditText
    private val millis: EditText
    private val result: TextView

    val view: View

    /** The built EID, or null while the date/time/coordinates are incomplete. */
    var eid: String? = null
        private set

    /**
     * Each number field takes signed decimal input, and every edit reruns update().
     */
    private fun number(hint: Int) = EditText(context).apply {
        setHint(hint); inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
        Fields.keepPrivate(this); addTextChangedListener(Fields.watch { update() })
    }

    init {
        // A pan writes the rounded position into the fields, and their watchers run update().
        map = U5MapView(context).apply { setOnMoved { lat, lon -> place(lat, lon) } }
        here = Buttons.compact(context, context.getString(R.string.u5_here)) { locate() }
        note = TextView(context).apply {
            textSize = 12f; setTextColor(context.getColor(R.color.base_content_muted))
            setPadding(0, Journey.dp(context, 4), 0, 0); visibility = View.GONE
        }
        date = DateFields(context) { update() }
        time = EditText(context).apply {
            hint = context.getString(R.string.u5_time_hint)
            inputType = InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_TIME
            Fields.keepPrivate(this); addTextChangedListener(Fields.watch { update() })
        }
        millis = EditText(context).apply {
            hint = context.getString(R.string.u5_ms)
            inputType = InputType.TYPE_CLASS_NUMBER
            filters = arrayOf(InputFilter.LengthFilter(3))
            Fields.keepPrivate(this); addTextChangedListener(Fields.watch { update() })
        }
        result = TextView(context).apply {
            textSize = 15f; typeface = Typeface.MONOSPACE
            setPadding(Journey.dp(context, 12), Journey.dp(context, 8), Journey.dp(context, 12), Journey.dp(context, 8))
            background = GradientDrawable().apply {
                cornerRadius = context.resources.getDimension(R.dimen.radius_box); setColor(context.getColor(R.color.base_200))
            }
        }

        val layout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        layout.addView(Journey.paragraph(context, context.getString(R.string.u5_place_hint), true))
        layout.addView(map, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Journey.dp(context, 200)).apply { topMargin = Journey.dp(context, 4) })
        layout.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(latitude, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(longitude, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(here, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        })
        layout.addView(note)
        layout.addView(Journey.paragraph(context, context.getString(R.string.u5_instant_hint), true))
        layout.addView(date)
        layout.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(time, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f))
            addView(millis, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(Buttons.compact(context, context.getString(R.string.u5_now)) { now() }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        })
        layout.addView(TextView(context).apply {
            setText(R.string.u5_result); textSize = 12f; setTextColor(context.getColor(R.color.base_content_muted))
            setPadding(0, Journey.dp(context, 12), 0, Journey.dp(context, 4))
        })
        layout.addView(result)
        view = layout
        // This call runs last because update() reads every field. It leaves eid null and shows the
        // no-date text until the user supplies input.
        update()
    }

    /** Fill the date and time from the device clock. */
    private fun now() {
        val cal = Calendar.getInstance()
        // Calendar.MONTH is zero-based, so March gives 2 and is passed as 3.
        date.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
        // Locale.ROOT keeps the digits ASCII, so update() can parse the HH:MM:SS text back with
        // toIntOrNull.
        time.setText(String.format(Locale.ROOT, "%02d:%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND)))
        // The value is 0..999, so it fits the three-character length filter on millis.
        millis.setText(cal.get(Calendar.MILLISECOND).toString())
    }

    /**
     * Ask for the current position. Fine position is not needed, so coarse
     * permission is enough. Use the newest last known fix of the network or
     * passive provider, else wait for the next network update.
     */
    fun locate() {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // This returns without waiting. The answer goes to the activity's permission callback
            // under LOCATION_REQUEST, and refused() exists to report a denial.
            context.requestPermissions(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), LOCATION_REQUEST)
            return
        }
        // This hides any note left by an earlier attempt.
        say(0)
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (manager == null) { say(R.string.u5_here_unknown); return }
        // runCatching turns a throwing provider into null, so one failing provider does not stop
        // the other. The newest fix by time wins: a network fix at 1000 ms and a passive fix at
        // 5000 ms give the passive one.
        val cached = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER).mapNotNull {
            runCatching { manager.getLastKnownLocation(it) }.getOrNull()
        }.maxByOrNull { it.time }
        if (cached != null) arrive(cached) else waitForOne(manager)
    }

    /** The user refused the permission when asked. */
    fun refused() = say(R.string.u5_here_denied)

    /** Nothing cached — wait for the next network update, up to PATIENCE. */
    @Suppress("DEPRECATION")
    private fun waitForOne(manager: LocationManager) {
        // The button is disabled while a request is pending, so a second tap cannot register a
        // second listener.
        here.isEnabled = false; here.setText(R.string.u5_here_searching)
        val once = object : LocationListener {
            override fun onLocationChanged(location: Location) = arrive(location)
            @Deprecated("Deprecated in Java") override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }
        // waiting is set before the request so that forget() and the timeout can recognise this
        // exact listener.
        waiting = once
        val asked = runCatching {
            manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f, once, Looper.getMainLooper())
        }.isSuccess
        // If the request throws, the listener is released and the button restored at once.
        if (!asked) { forget(); say(R.string.u5_here_unknown); return }
        // The identity check makes the timeout do nothing if a fix already arrived (forget cleared
        // waiting) or another listener replaced this one. Only a still-pending request is
        // cancelled and reported as unknown.
        here.postDelayed({
            if (waiting === once) { forget(); say(R.string.u5_here_unknown) }
        }, PATIENCE)
    }

    private fun arrive(location: Location) {
        // Clearing the listener first means only one update is consumed. For a cached fix, waiting
        // is null, so forget() returns immediately.
        forget()
        // The map zooms to FOUND_ZOOM here. place() then triggers update(), which moves the map
        // again without a zoom.
        map.moveTo(location.latitude, location.longitude, FOUND_ZOOM)
        place(location.latitude, location.longitude)
    }

    /** Stop waiting for a position and free the listener. */
    fun forget() {
        // With nothing pending this returns early, so repeated calls leave the button state alone.
        val once = waiting ?: return
        waiting = null
        (context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager)
            ?.let { runCatching { it.removeUpdates(once) } }
        here.isEnabled = true
        here.setText(R.string.u5_here)
    }

    /**
     * This is the pending one-shot listener, or null when no request is outstanding.
     */
    private var waiting: LocationListener? = null

    /** A note under the button — hidden when the message resource is 0. */
    private fun say(message: Int) {
        // Zero is the agreed value for "no message"; any other value is treated as a string
        // resource.
        note.visibility = if (message == 0) View.GONE else View.VISIBLE
        if (message != 0) note.setText(message)
    }

    private fun place(lat: Double, lon: Double) {
        // Coordinates are written with two decimals, so 48.8566 becomes "48.86", and update() then
        // works from the rounded text.
        latitude.setText(String.format(Locale.ROOT, "%.2f", lat))
        longitude.setText(String.format(Locale.ROOT, "%.2f", lon))
    }

    /**
     * A comma is accepted as the decimal point. Unparsable or out-of-range text gives null; for
     * example, "91" for latitude yields null and no EID.
     */
    private fun coordinate(field: EditText, limit: Double): Double? =
        field.text.toString().trim().replace(',', '.').toDoubleOrNull()?.takeIf { it in -limit..limit }

    private fun update() {
        val la = coordinate(latitude, 90.0)
        val lo = coordinate(longitude, 180.0)
        val date = this.date.value()
        val timeText = time.text.toString().trim().takeIf { it.isNotEmpty() }
        // "9:05" gives (9, 5, 0) and "9:05:30" gives (9, 5, 30). "24:00", "9:x" and "1:2:3:4" all
        // give null.
        val hms = timeText?.split(':')
            ?.map { it.toIntOrNull() }?.takeIf { it.size in 2..3 && it.all { part -> part != null } }
            ?.let { Triple(it[0]!!, it[1]!!, it.getOrNull(2) ?: 0) }
            ?.takeIf { (h, m, s) -> h in 0..23 && m in 0..59 && s in 0..59 }
        // A time was typed but it is not valid NN:NN (or NN:NN:NN): never silently
        // fall back to 00:00:00 — that is a different, wrong timestamp.
        val timeBad = timeText != null && hms == null
        // An empty or unparsable field counts as 0 ms. The length filter caps the value at 999.
        val millisecond = millis.text.toString().toIntOrNull() ?: 0
        // An empty time passes hms as null, while a typed but invalid time blocks the epoch
        // entirely.
        val epoch = if (date != null && !timeBad) {
            U5.epochMs(date.first, date.second, date.third, hms, millisecond)
        } else null
        // The EID exists only when the epoch and both coordinates are valid; any missing piece
        // clears it.
        eid = if (epoch != null && la != null && lo != null) U5.of(epoch, la, lo) else null
        // The no-date text is shown whenever eid is null, including when only the coordinates are
        // missing.
        result.text = eid ?: context.getString(R.string.u5_no_date)
        // The map follows coordinates typed by hand, not only pans.
        if (la != null && lo != null) map.moveTo(la, lo)
        // onChange runs after eid is assigned, so listeners read the new value.
        onChange()
    }

    companion object {
        /** The runtime-permission request code. */
        const val LOCATION_REQUEST = 91
        /** Give the network provider this long before giving up. */
        private const val PATIENCE = 20_000L
        /** Zoom for a position the device found. */
        private const val FOUND_ZOOM = 13
    }
}
