package org.velneto.foodjis

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import java.io.File
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPSecretKeyRing
import org.pgpainless.PGPainless
import org.pgpainless.algorithm.KeyFlag
import org.pgpainless.key.generation.KeySpec
import org.pgpainless.key.generation.type.KeyType
import org.pgpainless.key.generation.type.eddsa.EdDSACurve
import org.pgpainless.key.generation.type.xdh.XDHSpec
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.velneto.foodjis.card.OpenPgpCard
import org.velneto.foodjis.pgpid.CardSecret
import org.velneto.foodjis.pgpid.CertStore
import org.velneto.foodjis.pgpid.PinCache
import org.velneto.foodjis.pgpid.ToToken
import org.velneto.foodjis.stubs.SoftCard

/** What the card screens' tests share: a key a card takes, put on the card stand-in as the anchor. */
object Fixtures {

    /** A secret key a card takes: Ed25519 primary key that certifies and signs, X25519 and Ed25519 subkeys. */
    fun cardKey(userId: String): PGPSecretKeyRing = PGPainless.buildKeyRing()
        .setPrimaryKey(KeySpec.getBuilder(KeyType.EDDSA(EdDSACurve._Ed25519), KeyFlag.CERTIFY_OTHER, KeyFlag.SIGN_DATA))
        .addSubkey(KeySpec.getBuilder(KeyType.XDH(XDHSpec._X25519), KeyFlag.ENCRYPT_COMMS, KeyFlag.ENCRYPT_STORAGE))
        .addSubkey(KeySpec.getBuilder(KeyType.EDDSA(EdDSACurve._Ed25519), KeyFlag.AUTHENTICATION))
        .addUserId(userId)
        .build()

    /** The anchor's key, the card stand-in carrying it, and the PIN the card was given. */
    class Anchor(val key: PGPSecretKeyRing, val card: SoftCard, val pin: String) {
        val cert: PGPPublicKeyRing get() = PGPainless.extractCertificate(key)
    }

    /**
     * A new [cardKey] written on a fresh [SoftCard] with [ToToken.write], its cert in the store and
     * set as the anchor; the card is handed to [CardTap] and no PIN is held.
     */
    fun anchorOnCard(context: Context, userId: String = "Ann Lee <ann@example.org>"): Anchor {
        val key = cardKey(userId)
        val card = SoftCard()
        val codes = ToToken(OpenPgpCard(card)).write(CardSecret.read(key.encoded)!!.slots(null), "", "", null, null)
        Settings(context).anchor = CertStore(File(context.filesDir, "certs"))
            .importCert(PGPainless.extractCertificate(key).encoded)
        PinCache.forget()
        CardTap.present = { card }
        return Anchor(key, card, codes.pin)
    }

    /** Types [pin] in the dialog where [CardTap] asks for it, confirms, and lets the main thread run. */
    fun typePin(pin: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText(pin)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
}
