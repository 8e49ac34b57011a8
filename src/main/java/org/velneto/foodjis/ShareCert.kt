package org.velneto.foodjis

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.text.Html
import android.text.Spanned
import android.widget.Toast
import androidx.core.content.FileProvider
import org.velneto.foodjis.pgpid.Cert
import org.velneto.foodjis.pgpid.Keyserver
import org.velneto.foodjis.pgpid.VCard
import org.bouncycastle.openpgp.PGPPublicKeyRing
import java.io.File

/** Shares a cert: as a QR code, a vCard or a key file. */
object ShareCert {

    /** Asks how to share, then shares the cert that way. */
    fun ask(activity: Activity, title: String, cert: Cert, ring: PGPPublicKeyRing) {
        val name = vcardName(cert)
        // The file names are shown small and muted after the choice text.
        val items = listOf(
            activity.getText(R.string.cert_share_qr),
            styled(
                activity,
                activity.getString(R.string.cert_share_vcard, quiet(activity, "$name.vcf")),
            ),
            activity.getText(R.string.cert_import_vcard),
            styled(
                activity,
                activity.getString(R.string.cert_share_cert, quiet(activity, "${certName(cert)}.asc")),
            ),
            activity.getText(R.string.cert_import_cert),
        )
        // The indices match the order of items above. Reordering one list means reordering the
        // other.
        ChoiceDialog.show(activity, title, items) { which ->
            when (which) {
                0 -> activity.startActivity(
                    Intent(activity, CardActivity::class.java).putExtra("fingerprint", cert.fingerprint)
                )
                1 -> vcard(activity, cert)?.let { send(activity, it, "text/vcard") }
                2 -> vcard(activity, cert)?.let { open(activity, it) }
                3 -> send(activity, KeyManagers.file(activity, ring, certName(cert)), "application/pgp-keys")
                4 -> KeyManagers.send(activity, ring, certName(cert))
            }
        }
    }

    /**
     * Asks what to do with the address: write to it, or hand the card
     * to a contacts application.
     */
    fun mail(activity: Activity, cert: Cert, address: String, write: () -> Unit) {
        val items = listOf(
            activity.getText(R.string.fiche_mail_write),
            activity.getText(R.string.fiche_mail_contact),
        )
        ChoiceDialog.show(activity, address, items) { which ->
            when (which) {
                0 -> write()
                1 -> vcard(activity, cert)?.let { open(activity, it) }
            }
        }
    }

    /**
     * Only letters, digits and "-_.@" are kept, so the name cannot carry a path separator into the
     * file name. If nothing is left, "carte" is used.
     */
    private fun vcardName(cert: Cert) =
        (cert.eid ?: cert.primaryEmail ?: cert.fingerprint)
            .filter { it.isLetterOrDigit() || it in "-_.@" }
            .ifEmpty { "carte" }

    /** Name of the cert file: its fingerprint, `0x` first. */
    private fun certName(cert: Cert) = "0x" + cert.fingerprint

    /** A file name as HTML, small and in the muted color. */
    private fun quiet(activity: Activity, name: String) =
        "<small><font color=\"#%06X\">%s</font></small>"
            .format(activity.getColor(R.color.base_content_muted) and 0xFFFFFF, name)

    private fun styled(activity: Activity, html: String): Spanned =
        Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT)

    /**
     * Writes the vCard of the cert to the cache, and returns its file.
     *
     * @return the file, or `null` if no vCard can be made of the cert.
     */
    private fun vcard(activity: Activity, cert: Cert): File? {
        // keyservers falls back to the default servers when none are stored. The vCard uses the
        // first server's endpoint.
        val card = VCard.of(cert, Keyserver.endpoint(Settings(activity).keyservers.first()))
        if (card == null) {
            Toast.makeText(activity, R.string.cert_export_no_name, Toast.LENGTH_LONG).show()
            return null
        }
        // Cards are written under the cache, in "cards". That is the directory whose files are
        // handed out through the "<package>.cards" provider.
        val dir = File(activity.cacheDir, "cards").apply { mkdirs() }
        // Sharing the same cert again overwrites its earlier card file.
        return File(dir, "${vcardName(cert)}.vcf").apply { writeText(card) }
    }

    private fun send(activity: Activity, file: File, type: String) {
        // FileProvider throws IllegalArgumentException when the file is outside the paths
        // configured for this authority.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.cards", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            setType(type)
            putExtra(Intent.EXTRA_STREAM, uri)
            // Without this grant the receiving app cannot read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(chooser(activity, intent))
    }

    private fun open(activity: Activity, file: File) {
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.cards", file)
        // Contacts applications differ in the vCard type they accept:
        // the first type that some application handles is used.
        val intent = listOf("text/vcard", "text/x-vcard", "text/directory")
            .map { type -> Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, type)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } }
            .firstOrNull { activity.packageManager.queryIntentActivities(it, 0).isNotEmpty() }
        // No app accepts any of the three vCard types, so the user is told instead of getting an
        // empty chooser.
        if (intent == null) {
            Toast.makeText(activity, R.string.cert_import_nobody, Toast.LENGTH_LONG).show()
            return
        }
        activity.startActivity(chooser(activity, intent))
    }

    /**
     * The same chooser title is used for both sending and opening.
     */
    private fun chooser(activity: Activity, wrapped: Intent): Intent =
        Intent.createChooser(wrapped, activity.getString(R.string.cert_share)).putExtra(
            // Not to this app's own importer.
            Intent.EXTRA_EXCLUDE_COMPONENTS,
            arrayOf(ComponentName(activity, ImportActivity::class.java)),
        )
}
