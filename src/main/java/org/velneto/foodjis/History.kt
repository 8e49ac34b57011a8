package org.velneto.foodjis

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Suit les écrans vivants et celui au premier plan, limite la pile de chaque
 * tâche à [MAX] écrans et ajuste les bords de chaque nouvel écran.
 */
object History : Application.ActivityLifecycleCallbacks {

    /** L'écran au premier plan, s'il y en a un. */
    @Volatile
    var front: Activity? = null
        private set

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // mutableSetOf keeps insertion order, so shown runs from oldest to newest, and trim
        // depends on that.
        shown += activity
        trim(activity)
    }

    override fun onActivityPostCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Post-created runs after onCreate, once the content view exists.
        Edges.fit(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        // Removing and re-adding moves the activity to the end, so a resumed screen counts as the
        // newest.
        shown -= activity
        shown += activity
        front = activity
    }

    override fun onActivityPaused(activity: Activity) {
        // Clearing only when the paused screen is still front means a newer screen is never
        // cleared.
        if (front === activity) front = null
    }

    override fun onActivityDestroyed(activity: Activity) {
        shown -= activity
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit

    /**
     * Au-delà de [MAX] écrans dans la tâche de [newest], ferme les plus anciens.
     * L'accueil et les écrans déjà en fermeture ne comptent pas.
     */
    private fun trim(newest: Activity) {
        val piled = shown.filter { it.taskId == newest.taskId && it !is HomeActivity && !it.isFinishing }
        // For example, 22 piled screens with MAX 20 finish the two oldest. The newest is never
        // finished.
        piled.take((piled.size - MAX).coerceAtLeast(0))
            .forEach { doomed -> if (doomed !== newest) doomed.finish() }
    }

    /** Les écrans vivants, du plus ancien au plus récemment repris. */
    private val shown = mutableSetOf<Activity>()

    /** Nombre d'écrans gardés par tâche, accueil non compté. */
    const val MAX = 20
}
