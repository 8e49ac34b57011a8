package org.velneto.foodjis

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SwipesTest {

    @Test
    fun downWalksTheColumnAndStopsUnderItsEnd() {
        val way = listOf(HomeActivity::class.java, ConfActivity::class.java,
            AboutActivity::class.java, ChangelogActivity::class.java)
        way.zipWithNext().forEach { (from, to) ->
            val activity = Robolectric.buildActivity(from).get()
            assertEquals(to, Swipes.below(activity))
            assertTrue(Swipes.down(activity))
            assertEquals(to.name, shadowOf(activity).nextStartedActivity.component?.className)
        }
        val last = Robolectric.buildActivity(ChangelogActivity::class.java).get()
        assertNull(Swipes.below(last))
        assertFalse(Swipes.down(last))
        assertNull(shadowOf(last).nextStartedActivity)
    }
}
