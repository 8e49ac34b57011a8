/*
 * Opens the card screen for a kept cert with one HKP keyserver set, takes the bitmap of the
 * screen's only image, and decodes it as a QR code. The test passes when the code holds the
 * keyserver's index lookup for that fingerprint.
 */
package org.velneto.foodjis

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.velneto.foodjis.ContactsKit.app
import org.velneto.foodjis.ContactsKit.cert
import org.velneto.foodjis.ContactsKit.keep
import org.velneto.foodjis.ContactsKit.key
import org.velneto.foodjis.ContactsKit.views

@RunWith(RobolectricTestRunner::class)
class CardActivityTest {

    @Test
    fun theQrCodeReadsAsTheLookupUrl() {
        val bob = keep(cert(key("Bob Roe <bob@example.org>")))
        Settings(app).keyservers = listOf("hkp://127.0.0.1:11371")
        val screen = Robolectric.buildActivity(CardActivity::class.java,
            Intent(app, CardActivity::class.java).putExtra("fingerprint", bob)).setup().get()
        // single() fails unless the view tree holds exactly one ImageView, and the cast needs its
        // drawable to be a bitmap.
        val qr = (views(screen.findViewById<android.view.View>(android.R.id.content)!!).filterIsInstance<ImageView>().single().drawable as BitmapDrawable).bitmap
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        // Only the low byte of each ARGB pixel, the blue channel, is kept as the gray level, so
        // this reads correctly only where a pixel's channels agree.
        val gray = ByteArray(pixels.size) { (pixels[it] and 0xFF).toByte() }
        assertEquals("http://127.0.0.1:11371/pks/lookup?op=index&fingerprint=on&search=0x$bob",
            QrRead.decode(gray, qr.width, qr.height))
    }
}
