/*
 * Feeds ImportActivity the intents other apps send: VIEW of a file URI typed application/pgp-keys,
 * or SEND of plain text. A public cert is stored, and CertActivity is started with its
 * fingerprint. Text holding no key shows import_refused, starts nothing and leaves the store
 * empty. An armored secret key starts TokenActivity with the shared bytes as the "secret" extra.
 */
package org.velneto.foodjis

import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.pgpainless.PGPainless
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.velneto.foodjis.ContactsKit.app
import org.velneto.foodjis.ContactsKit.armor
import org.velneto.foodjis.ContactsKit.cert
import org.velneto.foodjis.ContactsKit.fp
import org.velneto.foodjis.ContactsKit.key
import org.velneto.foodjis.ContactsKit.store
import org.velneto.foodjis.ContactsKit.texts

@RunWith(RobolectricTestRunner::class)
class ImportActivityTest {

    /**
     * setClass aims the given intent at ImportActivity, keeping its action, data, type and extras
     * as the launching intent.
     */
    private fun import(intent: Intent) =
        Robolectric.buildActivity(ImportActivity::class.java, intent.setClass(app, ImportActivity::class.java)).setup().get()

    private fun shared(text: String) = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

    @Test
    fun anArmoredKeyFileIsStoredAndOpened() {
        val bob = cert(key("Bob Roe <bob@example.org>"))
        val file = File(app.cacheDir, "bob.asc").apply { writeText(armor(bob)) }
        val screen = import(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/pgp-keys"))
        assertNotNull(store.get(fp(bob)))
        // nextStartedActivity returns the intent the activity passed to startActivity, taken from
        // the shadow's queue of started intents.
        val next = shadowOf(screen).nextStartedActivity
        assertEquals(CertActivity::class.java.name, next.component?.className)
        assertEquals(fp(bob), next.getStringExtra("fingerprint"))
    }

    @Test
    fun junkIsRefusedAndASecretKeyGoesToTheCardScreen() {
        val junk = import(shared("hello there"))
        assertTrue(app.getString(R.string.import_refused) in texts(junk.window.decorView))
        // Null means the refused input started no activity at all.
        assertNull(shadowOf(junk).nextStartedActivity)
        // Each Robolectric test gets fresh app directories, so a count of zero shows the junk
        // added nothing to the store.
        assertEquals(0, store.count())

        val secret = PGPainless.asciiArmor(key("Ann <ann@example.org>"))
        val token = shadowOf(import(shared(secret))).nextStartedActivity
        assertEquals(TokenActivity::class.java.name, token.component?.className)
        // The extra must be byte for byte the shared armored text, not a parsed or re-encoded key.
        assertArrayEquals(secret.toByteArray(), token.getByteArrayExtra("secret"))
    }
}
