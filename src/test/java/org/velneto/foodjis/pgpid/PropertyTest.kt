/*
 * Tests how Property reads an email address from a uid, groups uids by address, and writes and
 * recognises typed uids such as FN: and TEL:.
 */
package org.velneto.foodjis.pgpid

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.pgpainless.PGPainless
import org.pgpainless.key.protection.SecretKeyRingProtector
import org.junit.Test

class PropertyTest {

    @Test
    fun readsTheAddressAUidCarries() {
        assertEquals("ann@example.org", Property.addressOf("Ann Lee <ann@example.org>"))
        assertEquals("ann@example.org", Property.addressOf(" ann@example.org "))
        assertNull(Property.addressOf("FN:Ann Lee"))
        // A uid with no address, or one whose host has no dot, gives null.
        assertNull(Property.addressOf("ann@localhost"))
        val uids = listOf("Ann <ann@example.org>", "<ann@example.org>", "Ann <ann@work.example>", "TEL:123")
        // Uids with the same address as the given one are kept, and a uid without an address
        // matches only itself.
        assertEquals(uids.take(2), Property.sameAddress(uids, "Ann Lee <ann@example.org>"))
        assertEquals(listOf("TEL:123"), Property.sameAddress(uids, "TEL:123"))
    }

    @Test
    fun aNewEmailUidIsListedAmongTheCertsEmails() {
        val key = PGPainless.generateKeyRing().modernKeyRing("Ann Lee")
        val added = PGPainless.modifyKeyRing(key)
            .addUserId(Property.emailUid("ann@example.org"), SecretKeyRingProtector.unprotectedKeys()).done()
        // An email uid added after the key was made shows up in emails.
        assertEquals(listOf("ann@example.org"), Cert.of(PGPainless.extractCertificate(added)).emails)
    }

    @Test
    fun kindsReadAndWriteTheirUids() {
        // A comma in a name is escaped with a backslash.
        assertEquals("FN:Lee\\, Ann", Property.Kind.NAME.uidFor("Lee, Ann"))
        assertEquals(Property.Kind.NAME, Property.Kind.ofUid("FN:Ann Lee"))
        assertEquals(Property.Kind.PHONE, Property.Kind.ofUid("TEL:+33 1 23"))
        assertNull(Property.Kind.ofUid("Ann Lee <ann@example.org>"))
    }
}
