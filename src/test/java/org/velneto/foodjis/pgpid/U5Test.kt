/*
 * Tests U5 eids built from an instant and a place, and the date check behind them.
 */
package org.velneto.foodjis.pgpid

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class U5Test {

    @Test
    fun anInstantAndAPlaceMakeASoundEid() {
        val t = U5.epochMs(2024, 5, 1, Triple(12, 30, 0), 250)
        // The date and time fields are read as UTC.
        assertEquals(Instant.parse("2024-05-01T12:30:00.250Z").toEpochMilli(), t)
        val eid = U5.of(t!!, 48.8566, 2.3522)
        assertTrue(eid.startsWith("u5") && Eid.bodyIsSound(eid))
        assertEquals(eid, Eid.of("UID:urn:eid:$eid"))
        // To 0.01° and to the millisecond.
        assertEquals(eid, U5.of(t, 48.86, 2.35))
        // 48.87 falls in another hundredth of a degree, and one millisecond later is another
        // instant.
        assertNotEquals(eid, U5.of(t, 48.87, 2.35))
        assertNotEquals(eid, U5.of(t + 1, 48.86, 2.35))
    }

    @Test
    fun aBadDateGivesNull() {
        // 2023 has no 29 February and April has no 31st, and the time may be null.
        assertNull(U5.epochMs(2023, 2, 29, null, 0))
        assertNull(U5.epochMs(2024, 4, 31, Triple(12, 0, 0), 0))
        assertNotNull(U5.epochMs(2024, 2, 29, null, 0))
    }
}
