package org.velneto.foodjis.pgpid

import java.io.IOException
import java.math.BigInteger
import org.bouncycastle.bcpg.ECPublicBCPGKey
import org.bouncycastle.bcpg.ECSecretBCPGKey
import org.bouncycastle.bcpg.EdSecretBCPGKey
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags
import org.bouncycastle.openpgp.PGPPublicKey
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPSecretKeyRing
import org.bouncycastle.openpgp.PGPUtil
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory
import org.pgpainless.PGPainless
import org.pgpainless.algorithm.KeyFlag
import org.pgpainless.key.protection.UnlockSecretKey
import org.pgpainless.util.Passphrase

/**
 * Clé secrète OpenPGP destinée à une carte : clé principale Ed25519,
 * sous-clé Curve25519 de chiffrement et sous-clé Ed25519 d'authentification.
 */
class CardSecret private constructor(val ring: PGPSecretKeyRing) {

    val fingerprint = hex(ring.publicKey.fingerprint)
    val certificate: PGPPublicKeyRing = PGPainless.extractCertificate(ring)
    /**
     * The certificate is parsed again on each access.
     */
    val eid get() = Cert.of(certificate).eid
    val email get() = Cert.of(certificate).emails.firstOrNull()

    /** Une partie secrète avec un S2K usage non nul est protégée par un mot de passe. */
    fun isProtected() = ring.secretKeys.asSequence().any { it.s2KUsage != 0 }

    class Unfit(message: String) : Exception(message)

    class Slot(
        val index: Int, // 0 = signature, 1 = déchiffrement, 2 = authentification
        val attributes: ByteArray,
        val secret: ByteArray,
        val fingerprint: ByteArray,
        val created: Long,
    ) {
        fun wipe() = secret.fill(0)
    }

    /** Les trois emplacements d'une carte OpenPGP : sign, dec et auth.
     *  Les parties secrètes sont déverrouillées avec une copie du mot de passe,
     *  effacée aussitôt après. */
    fun slots(passphrase: CharArray?): List<Slot> {
        val info = PGPainless.inspectKeyRing(ring)
        val primary = ring.publicKey
        if (!isCurve(primary, PublicKeyAlgorithmTags.EDDSA, ED25519)) {
            throw Unfit("la clé principale n'est pas une clé Ed25519")
        }
        // les sous-clés valides ; pour chaque rôle on prend la plus récente
        val subkeys = ring.publicKeys.asSequence()
            .filter { !it.isMasterKey && !it.hasRevocation() && info.isKeyValidlyBound(it.keyID) }
            .toList()
        // A key whose flags cannot be read counts as having none.
        fun flags(key: PGPPublicKey) = runCatching { info.getKeyFlagsOf(key.keyID) }.getOrNull()
            ?: emptyList()
        // An empty list gives null, which leads to Unfit below.
        fun newest(list: List<PGPPublicKey>) = list.maxByOrNull { it.creationTime.time }

        val encryption = newest(subkeys.filter {
            isCurve(it, PublicKeyAlgorithmTags.ECDH, CURVE25519) &&
                    (flags(it).contains(KeyFlag.ENCRYPT_COMMS) ||
                            flags(it).contains(KeyFlag.ENCRYPT_STORAGE))
        }) ?: throw Unfit("pas de sous-clé Curve25519 de chiffrement")
        val authentication = newest(subkeys.filter {
            isCurve(it, PublicKeyAlgorithmTags.EDDSA, ED25519) &&
                    flags(it).contains(KeyFlag.AUTHENTICATION)
        }) ?: throw Unfit("pas de sous-clé Ed25519 d'authentification")
        // List order gives the slot indexes 0, 1 and 2.
        val roles = listOf(primary, encryption, authentication) // primary hosts SIGN
        // The copy is cleared in finally, so the caller's array is left intact; null unlocks
        // unprotected keys with the empty passphrase.
        val pass = passphrase?.let { Passphrase(it.copyOf()) } ?: Passphrase.emptyPassphrase()
        val out = mutableListOf<Slot>()
        try {
            for ((index, k) in roles.withIndex()) {
                val secured = ring.getSecretKey(k.keyID) ?: throw Unfit("une partie secrète manque")
                val unlocked = UnlockSecretKey.unlockSecretKey(secured, pass)
                val x = when (val data = unlocked.privateKeyDataPacket) {
                    is EdSecretBCPGKey -> data.x
                    is ECSecretBCPGKey -> data.x
                    else -> throw Unfit("partie secrète d'un type inattendu")
                }
                // Attributes are the algorithm byte followed by the bare curve OID, for example 22
                // then the Ed25519 OID bytes without the DER tag and length.
                val attributes = byteArrayOf(k.algorithm.toByte()) + oidOf(k)
                // The creation time is stored in seconds, as OpenPGP timestamps are.
                out.add(Slot(index, attributes, fixed(x), k.fingerprint, k.creationTime.time / 1000))
            }
        } catch (e: Exception) {
            // mot de passe erroné, secret manquant, partie secrète fautive :
            // chaque secret obtenu jusque-là est effacé
            out.forEach(Slot::wipe)
            // Rethrowing the original exception means a partial list is never returned.
            throw e
        } finally {
            pass.clear() // aussi sur l'échec
        }
        return out
    }

    private fun isCurve(key: PGPPublicKey, algorithm: Int, oid: String): Boolean {
        if (key.algorithm != algorithm) return false
        val ec = key.publicKeyPacket.key as? ECPublicBCPGKey ?: return false
        return ec.curveOID.id == oid
    }

    @Throws(IOException::class)
    private fun oidOf(key: PGPPublicKey): ByteArray {
        val ec = key.publicKeyPacket.key as ECPublicBCPGKey
        // Dropping two bytes assumes a one-byte length, which holds for OIDs shorter than 128
        // bytes.
        val encoded = ec.curveOID.encoded // 06 <longueur> <oid...>
        return encoded.copyOfRange(2, encoded.size)
    }

    companion object {
        const val ED25519 = "1.3.6.1.4.1.11591.15.1"
        const val CURVE25519 = "1.3.6.1.4.1.3029.1.5.1"

        /**
         * A parse error, or a first object that is not a secret key ring, gives null.
         */
        fun read(bytes: ByteArray): CardSecret? = runCatching {
            val decoder = PGPUtil.getDecoderStream(bytes.inputStream())
            (BcPGPObjectFactory(decoder).nextObject() as? PGPSecretKeyRing)?.let { CardSecret(it) }
        }.getOrNull()

        /** Un scalaire Curve25519/Ed25519 tient sur 32 octets ; BigInteger peut en donner
         *  moins, ou plus avec des octets nuls en tête. La copie intermédiaire est effacée. */
        @Throws(Unfit::class)
        fun fixed(number: BigInteger): ByteArray {
            val bytes = number.toByteArray()
            if (bytes.size <= 32) {
                // A shorter scalar is right-aligned and zero-padded, so a 31-byte value is copied
                // from offset 1.
                return ByteArray(32).also { bytes.copyInto(it, 32 - bytes.size) }.also { bytes.fill(0) }
            }
            // toByteArray adds a zero sign byte when the top bit is set, so 33 bytes give an
            // excess of 1; only zero leading bytes may be dropped.
            val excess = bytes.size - 32
            if (!bytes.copyOfRange(0, excess).all { it.toInt() == 0 }) {
                throw Unfit("partie secrète trop longue")
            }
            return bytes.copyOfRange(excess, bytes.size).also { bytes.fill(0) }
        }

        private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02X".format(it) }
    }
}
