package org.velneto.foodjis

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import org.velneto.foodjis.pgpid.Cert
import org.velneto.foodjis.pgpid.CertGet
import org.velneto.foodjis.pgpid.FileImport
import org.velneto.foodjis.pgpid.Keyserver

/**
 * What another app hands over (VIEW or SEND of a key file, a vCard or text), read by
 * [FileImport.of]: certificates go into the store, a vCard's inline keys too and its links are
 * fetched; a secret key goes on to the card screen, a message to the PGP tool; anything else is
 * refused.
 */
class ImportActivity : Screen() {

    /** The certificates imported, when there are several. */
    private val page by lazy { LinearLayout(this).apply { orientation = LinearLayout.VERTICAL } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        show(page)
        val bytes = runCatching { read(intent) }.getOrNull()
        if (bytes == null || bytes.isEmpty()) return say(getString(R.string.import_nothing), StatusLine.Tone.REFUSED)
        val certGet = CertGet(store, settings.keyserver())
        when (val found = FileImport.of(bytes)) {
            is FileImport.Found.Certificates ->
                opened(runCatching { certGet.importResponse(found.bytes) }.getOrDefault(emptyList()))
            is FileImport.Found.Card -> card(found, certGet)
            FileImport.Found.Secret -> {
                startActivity(Intent(this, TokenActivity::class.java).putExtra("secret", bytes))
                finish()
            }
            FileImport.Found.Message -> {
                // A binary message is armored, the form the tool reads.
                val text = if (String(bytes).trimStart().startsWith("-----")) String(bytes)
                else java.io.ByteArrayOutputStream().also { out ->
                    org.bouncycastle.bcpg.ArmoredOutputStream(out).use { it.write(bytes) }
                }.toString()
                startActivity(Intent(this, PgpActivity::class.java).putExtra(Intent.EXTRA_TEXT, text)
                    .addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT))
                finish()
            }
            FileImport.Found.Neither -> say(getString(R.string.import_refused), StatusLine.Tone.REFUSED)
        }
    }

    /** The bytes handed over: those of the data URI or the shared stream, else the shared text. */
    private fun read(intent: Intent): ByteArray? {
        @Suppress("DEPRECATION")
        val uri = intent.data ?: intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        if (uri != null) return contentResolver.openInputStream(uri)?.use { it.readBytes() }
        return intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()?.toByteArray()
    }

    /** A vCard: its inline keys imported at once, then the keys it links to fetched. */
    private fun card(found: FileImport.Found.Card, certGet: CertGet) {
        val inline = found.inline.flatMap { runCatching { certGet.importResponse(it) }.getOrDefault(emptyList()) }
        if (found.links.isEmpty()) return opened(inline)
        say(getString(R.string.import_fetching), StatusLine.Tone.CALM)
        val keyserver = settings.keyserver()
        Thread {
            // An hkp link is fetched as the http URL it stands for.
            val linked = found.links.flatMap { link ->
                keyserver.fetchUrl(Keyserver.endpoint(link))
                    ?.let { runCatching { certGet.importResponse(it) }.getOrNull() }.orEmpty()
            }
            runOnUiThread { opened((inline + linked).distinct()) }
        }.start()
    }

    /** One certificate opens its fiche; several are listed; none is refused. */
    private fun opened(fingerprints: List<String>) {
        when (fingerprints.size) {
            0 -> say(getString(R.string.import_no_cert), StatusLine.Tone.REFUSED)
            1 -> {
                startActivity(Intent(this, CertActivity::class.java).putExtra("fingerprint", fingerprints.single()))
                finish()
            }
            else -> {
                say(resources.getQuantityString(R.plurals.import_done, fingerprints.size, fingerprints.size))
                val store = store
                val trust = settings.wot(store)
                fingerprints.mapNotNull { store.get(it) }.forEachIndexed { i, ring ->
                    if (i > 0) page.addView(FicheView.rule(this, true))
                    page.addView(CertsActivity.row(this, Cert.of(ring, trust = trust)))
                }
            }
        }
    }
}
