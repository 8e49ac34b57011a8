package org.velneto.foodjis

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import org.velneto.foodjis.pgpid.BizCard
import org.velneto.foodjis.pgpid.Cert
import org.velneto.foodjis.pgpid.Keyserver

/**
 * A cert as a business card (extra `fingerprint`): its name, address, eid and fingerprint beside
 * the QR code of its lookup URL on the first keyserver.
 */
class CardActivity : Screen() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val wanted = intent.getStringExtra("fingerprint").orEmpty()
        val ring = store.get(wanted) ?: store.findByKey(wanted)
            ?: return show(Prose.note(this, getString(R.string.cert_not_fetched)))
        val card = BizCard.of(Cert.of(ring), Keyserver.endpoint(settings.keyservers.first()))
        title = card.name
        val words = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(Prose.heading(this@CardActivity, card.name))
            card.email?.let { addView(Prose.note(this@CardActivity, it).apply { textSize = 15f }) }
            card.eid?.let { addView(Prose.value(this@CardActivity, it).apply { textSize = 11f }) }
            BizCard.fingerprintLines(card.fingerprint).forEach {
                addView(Prose.value(this@CardActivity, it).apply { textSize = 11f })
            }
        }
        val qr = ImageView(this).apply {
            // Drawn unsmoothed, so the modules keep their edges when scaled.
            setImageDrawable(BitmapDrawable(resources, qr(card.url)).apply { isFilterBitmap = false })
            contentDescription = card.url
        }
        show(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(LinearLayout(this@CardActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(words, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(qr, LinearLayout.LayoutParams(dp(120), dp(120)))
            })
            addView(Prose.note(this@CardActivity, card.url))
        })
    }

    /** The QR code of [text], four pixels a module, with its quiet zone. */
    private fun qr(text: String): Bitmap {
        val (width, height, gray) = QrWrite.gray(QrWrite.matrix(text, 'M'), 4)
        val pixels = IntArray(width * height) { (gray[it].toInt() and 0xFF).let { v -> Color.rgb(v, v, v) } }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }
}
