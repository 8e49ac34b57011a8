/*
 * Tests that U4 builds the same eid for one person however the name is typed, and builds none for
 * bad names, bad dates or unknown countries.
 */
package org.velneto.foodjis.pgpid

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class U4Test {

    @Test
    fun theSamePersonTypedDifferentlyGetsTheSameEid() {
        val one = U4.of("Lefèvre", "Jean-Paul", "1980-02-29", "FRA")
        val two = U4.of("  LEFEVRE ", "jean   paul", "1980-02-29", "FRA")
        assertEquals("LEFEVRE", one.surnameAs)
        // Accents are dropped, letters are upper-cased, hyphens and repeated spaces become single
        // spaces, and the ends are trimmed.
        assertEquals("JEAN PAUL", one.givenNamesAs)
        assertNotNull(one.u4)
        assertEquals(one.u4, two.u4)
        // A birth date one day apart, or another country, changes the eid.
        assertNotEquals(one.u4, U4.of("Lefèvre", "Jean-Paul", "1980-02-28", "FRA").u4)
        assertNotEquals(one.u4, U4.of("Lefèvre", "Jean-Paul", "1980-02-29", "BEL").u4)
    }

    @Test
    fun namesThatAreNotNamesAreRefused() {
        val none = U4.of("-", "Ann", "1990-04-01", "GBR")
        // A name made only of "-" leaves nothing, and a name with digits is not text.
        assertEquals(U4.Refusal.NO_NAMES, none.refusal)
        assertNull(none.u4)
        val digits = U4.of("Lee", "R2D2", "1990-04-01", "GBR")
        assertEquals(U4.Refusal.NOT_TEXT, digits.refusal)
        assertNull(digits.u4)
    }

    @Test
    fun anImpossibleOrFutureBirthDateOrUnknownCountryGivesNoEid() {
        assertNotNull(U4.readBirthDate("2000-02-29"))
        // 2000 is a leap year and 2001 is not, and 2999 lies in the future.
        assertNull(U4.readBirthDate("2001-02-29"))
        assertNull(U4.readBirthDate("2999-01-01"))
        val late = U4.of("Lee", "Ann", "2999-01-01", "GBR")
        assertNull(late.u4)
        // A future date gives no eid, but it gives no refusal either.
        assertNull(late.refusal)
        assertNull(U4.of("Lee", "Ann", "1990-04-01", "XXX").u4)
        assertEquals("FRA", U4.country("FRA")?.code)
    }
}
