/*
 * Checks how OpenPgpCard and Tlv read the application related data of a version 3.4 card, kept
 * here as fixed bytes. One test builds a card that sends those bytes back for every command and
 * reads its fields through the getters. The other test calls Tlv's lookups on the same bytes.
 */
package org.velneto.foodjis.card

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TlvTest {

    /** The application related data (6E) of a version 3.4 card, as GET DATA returns it. */
    private val applicationData = hex("""
        6E 82 01 44
          4F 10 D2 76 00 01 24 01 03 04 00 06 12 34 56 78 00 00
          5F 52 08 00 73 00 00 80 05 90 00
          7F 74 03 81 01 20
          73 82 01 1D
            C0 0A 7D 00 0B FE 08 00 00 FF 00 00
            C1 0A 16 2B 06 01 04 01 DA 47 0F 01
            C2 0B 12 2B 06 01 04 01 97 55 01 05 01
            C3 0A 16 2B 06 01 04 01 DA 47 0F 01
            DA 06 01 08 00 00 11 00
            C4 07 01 7F 7F 7F 03 00 03
            C5 50 ${"11 ".repeat(20)} ${"22 ".repeat(20)} ${"33 ".repeat(20)} ${"00 ".repeat(20)}
            C6 50 ${"00 ".repeat(80)}
            CD 10 5F 00 00 01 5F 00 00 01 5F 00 00 01 00 00 00 00
            DE 08 01 02 02 02 03 02 81 00
            7F 66 08 02 02 08 00 02 02 08 00
            D6 02 00 20
            D7 02 00 20
            D8 02 00 20
            D9 02 00 20
    """)

    @Test
    fun cardReadsItsApplicationRelatedData() {
        // Any command gets the same object plus status 90 00, so each getter parses the whole 6E
        // object.
        val card = OpenPgpCard { applicationData + byteArrayOf(0x90.toByte(), 0x00) }
        val aid = card.applicationIdentifier()!!
        // The AID's version bytes 03 04 read as "3.4", and they are followed by manufacturer 0006
        // and serial 12345678.
        assertEquals("D2760001240103040006123456780000", aid.hex)
        assertEquals(listOf("3.4", "0006", "12345678"), listOf(aid.version, aid.manufacturer, aid.serial))
        assertEquals(OpenPgpCard.Fingerprints("11".repeat(20), "22".repeat(20), "33".repeat(20)), card.fingerprints())
        // These come from C4: its first byte 01 allows several signatures per PIN entry, and its
        // last three bytes 03 00 03 are the retry counters.
        assertEquals(OpenPgpCard.Retries(3, 0, 3), card.retries())
        assertTrue(card.pw1ValidForSeveralSignatures())
        // Bytes five and six of C0 are 08 00, which gives 0x0800 = 2048.
        assertEquals(2048, card.getMaxCertificateLength())
        // C1 begins with 16, the EdDSA algorithm id.
        assertTrue(card.signatureAlgorithm()!!.isEdDsa)
    }

    @Test
    fun findLooksInsideWhileTheNestedPathStartsAtTheTop() {
        assertArrayEquals(hex("81 01 20"), Tlv.find(applicationData, 0x7F74))
        assertArrayEquals(hex("01 7F 7F 7F 03 00 03"), Tlv.find(applicationData, 0xC4))
        // findNested starts at the top level, where only 6E lies, so C4 on its own is not found,
        // and the path 6E, 73, C7 fails because 73 holds no C7.
        assertNull(Tlv.findNested(applicationData, 0xC4))
        assertNull(Tlv.findNested(applicationData, 0x6E, 0x73, 0xC7))
        // an object longer than what is left of the data is not read
        assertNull(Tlv.find(applicationData.copyOf(200), 0xC4))
    }

    /**
     * Empty pieces from the leading newline and the indentation are dropped before each piece is
     * read as a hex byte.
     */
    private fun hex(text: String) =
        text.split(Regex("\\s+")).filter { it.isNotEmpty() }.map { it.toInt(16).toByte() }.toByteArray()
}
