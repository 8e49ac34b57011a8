/*
 * Tests reading an eid from a uid and the check that catches mistyped eids, using "u4" followed by
 * a U4 body.
 */
package org.velneto.foodjis.pgpid

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EidTest {

    private val body = U4.of("Lee", "Ann", "1990-04-01", "GBR").u4!!
    private val eid = "u4$body"

    @Test
    fun readsTheEidAUidCarriesInEitherSpelling() {
        assertEquals(eid, Eid.of("UID:urn:eid:$eid"))
        // Both the urn form and "u4=" inside a name give the eid in its "u4" spelling.
        assertEquals(eid, Eid.of("Ann Lee u4=$body <ann@example.org>"))
        assertNull(Eid.of("Ann Lee <ann@example.org>"))
        assertNull(Eid.of("Ann ${eid}x"))
        // bare accepts only an eid standing alone, trimmed, and any text around it gives null.
        assertEquals(eid, Eid.bare("  u4=$body "))
        assertNull(Eid.bare("Ann $eid"))
    }

    @Test
    fun aMistypedEidIsRefused() {
        assertTrue(Eid.bodyIsSound(eid))
        // The first spot after "u4" whose character differs from the next one, so that swapping
        // the two there really changes the eid.
        val i = (2 until eid.length - 1).first { eid[it] != eid[it + 1] }
        val changed = eid.substring(0, i) + (if (eid[i] == 'a') 'b' else 'a') + eid.substring(i + 1)
        val swapped = eid.substring(0, i) + eid[i + 1] + eid[i] + eid.substring(i + 2)
        assertFalse(Eid.bodyIsSound(changed))
        assertFalse(Eid.bodyIsSound(swapped))
        assertFalse(Eid.bodyIsSound(eid.dropLast(1)))
        assertNull(Eid.of("UID:urn:eid:$changed"))
    }
}
