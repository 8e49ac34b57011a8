package org.velneto.foodjis

import android.app.Activity
import android.content.Intent
import android.widget.Toast

import java.io.File

import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.velneto.foodjis.pgpid.CertGet
import org.velneto.foodjis.pgpid.CertStore
import org.pgpainless.PGPainless

/** From a tapped identity to its certificate, held or fetched from the keyserver,
 *  shown in CertActivity. */
object OpenCert {
    fun from(activity: Activity, id: String) {
        val store = CertStore(File(activity.filesDir, "certs"))
        held(store, id)?.let { return show(activity, it) }

        // Not held: fetch it from the keyserver in the background, then look in the store again.
        Toast.makeText(activity, R.string.cert_searching, Toast.LENGTH_SHORT).show()
        Thread {
            // Fetch failures are dropped here; the second store lookup alone decides between
            // showing the certificate and the failure toast.
            runCatching { CertGet(store, Settings(activity).keyserver()).fetch("0x$id") }
            // Toasts and starting an activity must run on the UI thread, not on this worker
            // thread.
            activity.runOnUiThread {
                held(store, id)?.let { show(activity, it) }
                    ?: Toast.makeText(activity, R.string.cert_not_fetched, Toast.LENGTH_LONG).show()
            }
        }.start()
    }

    /**
     * A 40-character id is looked up by fingerprint, then through findByKey. A 16-character id is
     * parsed as a key ID. Any other length is never held.
     */
    private fun held(store: CertStore, id: String) = when (id.length) {
        40 -> store.get(id) ?: store.findByKey(id)
        // Parsing as unsigned accepts IDs above 7fffffffffffffff. Non-hex input throws, and the id
        // is then treated as not held.
        16 -> runCatching { store.findByKeyId(java.lang.Long.parseUnsignedLong(id, 16)) }.getOrNull()
        else -> null
    }

    private fun show(activity: Activity, cert: PGPPublicKeyRing) = activity.startActivity(
        Intent(activity, CertActivity::class.java)
            .putExtra("fingerprint", PGPainless.inspectKeyRing(cert).fingerprint.toString()))
}
