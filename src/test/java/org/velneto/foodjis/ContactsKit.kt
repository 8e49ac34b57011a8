package org.velneto.foodjis

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.bouncycastle.openpgp.PGPKeyRing
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPSecretKeyRing
import org.pgpainless.PGPainless
import org.pgpainless.algorithm.KeyFlag
import org.pgpainless.key.OpenPgpFingerprint
import org.pgpainless.key.generation.KeySpec
import org.pgpainless.key.generation.type.KeyType
import org.pgpainless.key.generation.type.eddsa.EdDSACurve
import org.pgpainless.key.generation.type.xdh.XDHSpec
import org.pgpainless.key.protection.SecretKeyRingProtector
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.velneto.foodjis.pgpid.CertStore

/** What the contact screens' tests share: keys made with PGPainless, the app's store, views. */
object ContactsKit {
    val app get() = RuntimeEnvironment.getApplication()
    val store get() = CertStore(File(app.filesDir, "certs"))

    /** A key as a card takes it: Ed25519 primary, X25519 encryption, Ed25519 authentication. */
    fun key(uid: String): PGPSecretKeyRing = PGPainless.buildKeyRing()
        .setPrimaryKey(KeySpec.getBuilder(KeyType.EDDSA(EdDSACurve._Ed25519), KeyFlag.CERTIFY_OTHER, KeyFlag.SIGN_DATA))
        .addSubkey(KeySpec.getBuilder(KeyType.XDH(XDHSpec._X25519), KeyFlag.ENCRYPT_COMMS, KeyFlag.ENCRYPT_STORAGE))
        .addSubkey(KeySpec.getBuilder(KeyType.EDDSA(EdDSACurve._Ed25519), KeyFlag.AUTHENTICATION))
        .addUserId(uid).build()
    fun cert(key: PGPSecretKeyRing): PGPPublicKeyRing = PGPainless.extractCertificate(key)
    fun fp(ring: PGPKeyRing) = OpenPgpFingerprint.of(ring).toString()
    fun armor(ring: PGPPublicKeyRing): String = PGPainless.asciiArmor(ring)
    fun keep(ring: PGPPublicKeyRing) = store.importCert(armor(ring).toByteArray())

    /** [target] with [uid] certified by [by]. */
    fun certified(target: PGPPublicKeyRing, uid: String, by: PGPSecretKeyRing): PGPPublicKeyRing =
        PGPainless.certify().userIdOnCertificate(uid, target)
            .withKey(by, SecretKeyRingProtector.unprotectedKeys()).build().certifiedCertificate

    fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }

    /** Taps what shows [text]: the nearest view that takes a click, from the text up. */
    fun tap(root: View, text: String) =
        generateSequence(views(root).first { (it as? TextView)?.text?.contains(text) == true }) { it.parent as? View }
            .first { it.hasOnClickListeners() }.performClick()

    /** Runs the main thread until [done], while background work goes on. */
    fun settle(done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        error("still waiting")
    }
}
