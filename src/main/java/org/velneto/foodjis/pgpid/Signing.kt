package org.velneto.foodjis.pgpid

import java.io.OutputStream
import java.security.MessageDigest

import org.bouncycastle.bcpg.HashAlgorithmTags
import org.bouncycastle.openpgp.PGPPrivateKey
import org.bouncycastle.openpgp.operator.PGPContentSigner
import org.bouncycastle.openpgp.operator.PGPContentSignerBuilder

/**
 * Lets BouncyCastle's OpenPGP signature generation use an external signer.
 *
 * Hashing stays on this side; the actual signature is delegated to a `Signer` the caller supplies,
 * which receives only the digest.
 */
object Signing {
    /**
     * Signs `digest`, the digest of the message under the declared hash algorithm, and returns the
     * signature bytes.
     */
    fun interface Signer {
        fun sign(digest: ByteArray): ByteArray
    }

    /**
     * A `PGPContentSignerBuilder` whose signing is delegated to [signer].
     *
     * The private key passed to [build] is not used; [keyId] and [keyAlgorithm] describe the signing key
     * reported by the content signer.
     */
    class Builder(
        private val keyId: Long,
        private val keyAlgorithm: Int,
        private val signer: Signer,
        private val hashAlgorithm: Int = HashAlgorithmTags.SHA256,
    ) : PGPContentSignerBuilder {
        override fun build(signatureType: Int, key: PGPPrivateKey?): PGPContentSigner =
            object : PGPContentSigner {
                // A tag outside nameOf's list fails here, when build is called, before any data is
                // hashed.
                private val digester = MessageDigest.getInstance(nameOf(this@Builder.hashAlgorithm))
                private var digest: ByteArray? = null

                // All signed data must be written here before getSignature() or getDigest() is
                // first called; later writes never change the cached digest.
                private val sink = object : OutputStream() {
                    // Only the low 8 bits of b are hashed, as OutputStream.write(int) requires.
                    override fun write(b: Int) = digester.update(b.toByte())
                    override fun write(b: ByteArray, off: Int, len: Int) = digester.update(b, off, len)
                }

                // The digest is computed once and reused for both the signature and getDigest().
                private fun digested(): ByteArray = digest ?: digester.digest().also { digest = it }

                override fun getOutputStream() = sink
                // MessageDigest.digest() resets the digester, so without the cached value a second
                // call would return the hash of empty input; getSignature() and getDigest()
                // therefore see the same digest.
                override fun getSignature() = signer.sign(digested())
                override fun getDigest() = digested()
                override fun getType() = signatureType
                override fun getHashAlgorithm() = this@Builder.hashAlgorithm
                override fun getKeyAlgorithm() = this@Builder.keyAlgorithm
                override fun getKeyID() = keyId
            }
    }

    // Maps the supported OpenPGP hash algorithm tags (SHA-2 family only) to their JCA names.
    fun nameOf(hashAlgorithm: Int): String = when (hashAlgorithm) {
        HashAlgorithmTags.SHA256 -> "SHA-256"
        HashAlgorithmTags.SHA384 -> "SHA-384"
        HashAlgorithmTags.SHA512 -> "SHA-512"
        HashAlgorithmTags.SHA224 -> "SHA-224"
        else -> throw IllegalArgumentException("hash algorithm $hashAlgorithm is not one of ours")
    }
}
