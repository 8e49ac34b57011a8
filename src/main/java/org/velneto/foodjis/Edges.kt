/*
 * On Android 11 and later, pads the activity's content view by the system bar and cutout insets,
 * using the larger of the bottom bar and keyboard insets, then consumes the insets so child views
 * do not apply them again.
 */
package org.velneto.foodjis

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.WindowInsets

/**
 * Edge-to-edge: every activity pads its content by the system bar, cutout
 * and keyboard insets.
 */
object Edges {
    fun fit(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val view = activity.findViewById<View>(android.R.id.content) ?: return
        view.setOnApplyWindowInsetsListener { v, insets ->
            val bars = insets.getInsets(
                WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
            )
            val ime = insets.getInsets(WindowInsets.Type.ime())
            // maxOf makes an open keyboard replace the bottom bar padding instead of adding to it.
            v.setPadding(bars.left, bars.top, bars.right, maxOf(bars.bottom, ime.bottom))
            WindowInsets.CONSUMED
        }
        // Asks for a fresh inset pass so the listener runs even if insets were already dispatched.
        view.requestApplyInsets()
    }
}
