/*
 * Checks the two Web Key Directory URLs made for one address: first the advanced form on the
 * openpgpkey subdomain, then the direct form.
 */
package org.velneto.foodjis.pgpid

import org.junit.Assert.assertEquals
import org.junit.Test

class WkdTest {

    @Test
    fun theUrlsOfOneAddressAdvancedThenDirect() {
        // The domain is lower-cased, while l= keeps the local part as it was typed.
        assertEquals(
            listOf(
                "https://openpgpkey.example.org/.well-known/openpgpkey/example.org/hu/iy9q119eutrkn8s1mk4r39qejnbu3n5q?l=Joe.Doe",
                "https://example.org/.well-known/openpgpkey/hu/iy9q119eutrkn8s1mk4r39qejnbu3n5q?l=Joe.Doe",
            ),
            Wkd.urls("Joe.Doe@Example.ORG"),
        )
        // Text with no @ gives no URLs.
        assertEquals(emptyList<String>(), Wkd.urls("Joe Doe"))
    }
}
