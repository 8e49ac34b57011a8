package org.velneto.foodjis

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.pgpainless.PGPainless

/**
 * Handing a public certificate to a key-manager app: the key-manager import action is tried
 * first, then a plain view of the certificate.
 */
object KeyManagers {
    const val TYPE = "application/pgp-keys"
    private const val IMPORT = "org.sufficientlysecure.keychain.action.IMPORT_KEY"

    /**
     * The label of whatever real app answers opens of a public certificate, or null when nothing
     * does. The Android framework itself is dropped here: a handler that is not a real app is no
     * handler at all.
     */
    fun handler(context: Context): CharSequence? {
        val pm = context.packageManager
        val probe = Intent(Intent.ACTION_VIEW).setType(TYPE)
        val activity = pm.resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo?.takeIf { it.packageName != "android" } ?: return null
        // The application label is preferred, with the activity label as a fallback.
        return activity.applicationInfo?.loadLabel(pm) ?: activity.loadLabel(pm)
    }

    /** The certificate as an armored file in the cacheDir paths a FileProvider may share. */
    fun file(context: Context, ring: PGPPublicKeyRing, called: String): File {
        val dir = File(context.cacheDir, "cards").apply { mkdirs() }
        // Only letters, digits and "-_.@" are kept, so the name cannot carry a path separator. For
        // example "a b/c" becomes "abc", and an empty result becomes "certificat".
        val safe = called.filter { it.isLetterOrDigit() || it in "-_.@" }.ifEmpty { "certificat" }
        val file = File(dir, "$safe.asc")
        // An existing card with the same name is overwritten.
        file.writeText(PGPainless.asciiArmor(ring))
        return file
    }

    fun send(context: Context, ring: PGPPublicKeyRing, called: String) {
        val file = file(context, ring, called)
        val uri: Uri = FileProvider.getUriForFile(context, "${context.packageName}.cards", file)
        var intent = Intent(IMPORT).setDataAndType(uri, TYPE)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // If no app answers the import action, the same URI goes out as a plain view, still with
        // read permission granted.
        if (context.packageManager.resolveActivity(intent, 0) == null)
            intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, TYPE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
    }
}
