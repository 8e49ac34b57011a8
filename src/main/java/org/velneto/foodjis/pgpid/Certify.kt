package org.velneto.foodjis.pgpid

import java.io.IOException
import java.security.SecureRandom
import java.util.Date
import org.bouncycastle.bcpg.HashAlgorithmTags
import org.bouncycastle.bcpg.sig.RevocationReasonTags
import org.bouncycastle.openpgp.PGPException
import org.bouncycastle.openpgp.PGPPublicKey
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPSignature
import org.bouncycastle.openpgp.PGPSignatureGenerator
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator
import org.pgpainless.PGPainless

/**
 * Signs and retracts third-party certifications over foodjis eids.
 *
 * Signing is gated: the caller confirms the fingerprint, [prepare] checks it against what the
 * keystore actually holds for the eid, and only then does [sign] produce the signature.
 *
 * Uids carrying the eid are signed at [PGPSignature.DEFAULT_CERTIFICATION].
 *
 * It takes the signer as a [Signing.Signer] and never learns how it signs.
 */
class Certify(private val store: CertStore, private val keyserver: Keyserver) {

  /** Why a step was refused. */
  enum class Failure { NO_KEY, NOT_FOUND, UNREACHABLE, SELF, NO_MATCH, NOT_PUBLISHED }

  /**
   * With no message given, the failure's name becomes the message.
   */
  class Refused(val why: Failure, message: String? = null) : Exception(message ?: why.name)

  /**
   * The fingerprints of our held certs carrying this eid's uid, fetching the directory once if
   * nothing is held. Never signs and never confirms: the caller shows these and waits for the user
   * to confirm one before [prepare].
   *
   * With nothing held, the directory is asked under the eid and under its `=` form, whatever it
   * returns is imported, and the store is looked at again.
   *
   * [Refused] with [Failure.NOT_FOUND] when a lookup reached the directory and still nothing is
   * held, [Failure.UNREACHABLE] when no lookup got through at all.
   *
   * An eid carried by more than [MAX_CANDIDATES] certs is refused as implausible rather than
   * offered whole.
   */
  fun candidates(eid: String): List<String> {
    val found = held(eid)
    if (found.isNotEmpty()) return capped(found, eid)
    // Nothing held: ask the directory once under both spellings.
    val certGet = CertGet(store, keyserver)
    var reached = false
    /**
     * The second lookup uses the older `=` spelling, for example "u4abc" becomes "u4=abc". The eid
     * must have at least two characters, or `eid[1]` throws.
     */
    listOf(eid, "u${eid[1]}=${eid.substring(2)}").forEach { receipt ->
      val response = keyserver.lookup(receipt)
      // Once any lookup gets through, an empty result is reported as NOT_FOUND rather than
      // UNREACHABLE.
      reached = reached || response.reached
      // Each body is imported on its own, so one body that fails to import does not stop the
      // others.
      response.bodies.forEach { runCatching { certGet.importResponse(it) } }
    }
    /**
     * The store is read again, so only certs the imports actually added count.
     */
    val fetched = held(eid)
    if (fetched.isEmpty())
      throw Refused(if (reached) Failure.NOT_FOUND else Failure.UNREACHABLE)
    return capped(fetched, eid)
  }

  /** [candidates]'s implausibility refusal, shared by both of its branches. */
  private fun capped(found: List<String>, eid: String): List<String> {
    // More than 32 certs is refused as NO_MATCH, not NOT_FOUND, because certs were found.
    if (found.size > MAX_CANDIDATES)
        throw Refused(
            Failure.NO_MATCH, "more than $MAX_CANDIDATES certificates carry $eid")
    return found
  }

  /**
   * The fingerprints of our held certs with a uid carrying this eid's head, in either spelling.
   */
  fun held(eid: String): List<String> {
    val head = head(eid)
    val old = oldHead(head)
    return store
        .list()
        .filter { cert -> cert.publicKey.userIDs.asSequence().any { carries(it, head, old) } }
        .map { Cert.of(it).fingerprint }
        .distinct()
  }

  /**
   * Signs [eid]'s uids on [target] and returns the signed cert. Persists nothing.
   */
  @Throws(PGPException::class, Refused::class)
  fun sign(
      target: PGPPublicKeyRing,
      eid: String,
      signerCert: PGPPublicKeyRing,
      signer: Signing.Signer,
      now: Date = Date()
  ): PGPPublicKeyRing {
    val signerKey = signerCert.publicKey
    var key = target.publicKey
    // Comparing primary fingerprints refuses a signer certifying its own cert.
    if (key.fingerprint.contentEquals(signerKey.fingerprint)) throw Refused(Failure.SELF)

    val uids = uidsToSign(target, eid)
    if (uids.isEmpty()) throw Refused(Failure.NO_MATCH)

    // Hand-built: issuer fingerprint and creation time in the hashed area, the signer's key id in
    // the unhashed area only.
    val hashAlgorithm = CertEdit.selfSignature(signerKey)?.hashAlgorithm ?: HashAlgorithmTags.SHA512
    uids.forEach { uid ->
      val sigGen =
          PGPSignatureGenerator(
              Signing.Builder(signerKey.keyID, signerKey.algorithm, signer, hashAlgorithm))
      // No private key is passed here. The signature comes from the builder wrapping `signer`.
      sigGen.init(PGPSignature.DEFAULT_CERTIFICATION, null)

      val hashed = PGPSignatureSubpacketGenerator()
      hashed.setIssuerFingerprint(false, signerKey)
      hashed.setSignatureCreationTime(false, now)
      sigGen.setHashedSubpackets(hashed.generate())

      val unhashed = PGPSignatureSubpacketGenerator()
      unhashed.setIssuerKeyID(false, signerKey.keyID)
      sigGen.setUnhashedSubpackets(unhashed.generate())

      // `key` is reassigned each time, so every certification builds on the previous one and all
      // of them reach the ring.
      key = PGPPublicKey.addCertification(key, uid, sigGen.generateCertification(uid, key))
    }
    return PGPPublicKeyRing.insertPublicKey(target, key)
  }

  /**
   * The uids of [target] [sign] certifies for [eid].
   *
   * Valid foodjis uids carrying the eid are preferred; failing those, any valid uid carrying the
   * eid. An unparsable ring has no valid uids and yields none here.
   */
  fun uidsToSign(target: PGPPublicKeyRing, eid: String): List<String> {
    val head = head(eid)
    val old = oldHead(head)
    val valid =
        runCatching { PGPainless.inspectKeyRing(target).validUserIds }.getOrElse { emptyList() }
    // Valid foodjis uids first, then any valid uid carrying the eid under either spelling.
    val eidValid = valid.filter { it.contains("UID:urn:eid:") && carries(it, head, old) }
    if (eidValid.isNotEmpty()) return eidValid
    return valid.filter { carries(it, head, old) }
  }

  /**
   * Retracts the certifications [signerCert] holds on [target]'s standing uids, at
   * [PGPSignature.CERTIFICATION_REVOCATION] with no reason given. Returns the cert with those
   * certifications revoked; persists nothing.
   *
   * [Refused] with [Failure.NO_MATCH] when no standing uid carries a live certification from the
   * signer.
   */
  @Throws(PGPException::class, Refused::class)
  fun withdraw(target: PGPPublicKeyRing, signerCert: PGPPublicKeyRing, signer: Signing.Signer,
      now: Date = Date()): PGPPublicKeyRing {
    val signerKey = signerCert.publicKey
    var key = target.publicKey

    // Only uids where the signer's latest word is a certification are kept. A uid already revoked
    // by the signer is not revoked again.
    val uids = Cert.of(target).standingUserIds.filter { vouchedFor(key, it, signerKey.keyID) }
    if (uids.isEmpty()) throw Refused(Failure.NO_MATCH)

    // Match the prevailing algorithm if our direct signature present, but fall back to SHA512.
    val hashAlgorithm = CertEdit.selfSignature(signerKey)?.hashAlgorithm
        ?: HashAlgorithmTags.SHA512
    uids.forEach { uid ->
      val sigGen =
          PGPSignatureGenerator(
              Signing.Builder(signerKey.keyID, signerKey.algorithm, signer, hashAlgorithm))
      sigGen.init(PGPSignature.CERTIFICATION_REVOCATION, null)

      // Issuer fingerprint, creation time and an empty revocation reason in the hashed area.
      val hashed = PGPSignatureSubpacketGenerator()
      hashed.setIssuerFingerprint(false, signerKey)
      hashed.setSignatureCreationTime(false, now)
      // The reason code is NO_REASON and its text is empty.
      hashed.setRevocationReason(false, RevocationReasonTags.NO_REASON, "")
      sigGen.setHashedSubpackets(hashed.generate())

      val unhashed = PGPSignatureSubpacketGenerator()
      unhashed.setIssuerKeyID(false, signerKey.keyID)
      sigGen.setUnhashedSubpackets(unhashed.generate())

      key = PGPPublicKey.addCertification(key, uid, sigGen.generateCertification(uid, key))
    }
    return PGPPublicKeyRing.insertPublicKey(target, key)
  }

  /**
   * Whether the latest signature from [signerKeyID] on [uid] of [pubKey] exists and is not a
   * certification revocation. Of signatures with the same creation time, the last one counts.
   */
  private fun vouchedFor(pubKey: PGPPublicKey, uid: String, signerKeyID: Long): Boolean {
    // A null from getSignaturesForID means the uid has no signatures, so nothing is vouched for.
    val latest = (pubKey.getSignaturesForID(uid) ?: return false)
        .asSequence().filter { it.keyID == signerKeyID }
        .reduceOrNull { best, next -> if (next.creationTime.before(best.creationTime)) best else next }
    return latest != null && latest.signatureType != PGPSignature.CERTIFICATION_REVOCATION
  }

  /**
   * The whole sequence: [prepare], [sign], [keep], then [publish]. [publish] comes after [keep], so
   * a network failure does not undo what is already stored. [credit] rides inside [keep].
   */
  @Throws(IOException::class, PGPException::class, Refused::class)
  fun certify(
      eid: String,
      fingerprint: String,
      signerCert: PGPPublicKeyRing,
      signer: Signing.Signer,
      credit: (String) -> Unit = {},
      now: Date = Date()
  ): PGPPublicKeyRing {
    val signed = sign(prepare(eid, fingerprint), eid, signerCert, signer, now)
    keep(signed, credit)
    publish(signed)
    return signed
  }

  /**
   * The cert for [fingerprint], after confirming it is a held cert bound to [eid].
   *
   * The fingerprint is first fetched from the directory, a failure there being ignored. A
   * fingerprint none of the eid's held certs carries is refused as [Failure.NO_MATCH].
   */
  @Throws(Refused::class)
  fun prepare(eid: String, fingerprint: String): PGPPublicKeyRing {
    // The fetch only refreshes the store. Any failure is swallowed, and the checks below decide.
    runCatching { CertGet(store, keyserver).fetch("0x$fingerprint") }
    val held = held(eid)
    if (held.isEmpty()) throw Refused(Failure.NOT_FOUND)
    // Fingerprints are compared without regard to case, so a lowercase confirmation still matches.
    if (held.none { it.equals(fingerprint, ignoreCase = true) }) {
      throw Refused(Failure.NO_MATCH)
    }
    // A fingerprint that `held` listed can still be missing from `get`, and that is also reported
    // as NOT_FOUND.
    return store.get(fingerprint) ?: throw Refused(Failure.NOT_FOUND)
  }

  /**
   * Puts [signed] into our local store via the import path, then credits its fingerprint.
   */
  @Throws(IOException::class)
  fun keep(signed: PGPPublicKeyRing, credit: (String) -> Unit = {}) {
    store.importCert(PGPainless.asciiArmor(signed).toByteArray())
    // If the import throws, credit is never called.
    credit(Cert.of(signed).fingerprint)
  }

  /**
   * Uploads the signed cert to the keyserver; [Refused] with [Failure.NOT_PUBLISHED] naming every
   * target that refused it.
   */
  @Throws(IOException::class, Refused::class)
  fun publish(signed: PGPPublicKeyRing) {
    val results = keyserver.publish(PGPainless.asciiArmor(signed))

    // Each target maps to whether it accepted the cert. Every target that reports false is named
    // in the refusal.
    val refused = results.filterValues { !it }
    if (refused.isNotEmpty())
        throw Refused(Failure.NOT_PUBLISHED, refused.keys.joinToString(", "))
  }

  companion object {
    /** A full v4 fingerprint's length, and so the room a window position has to place one in. */
    const val FINGERPRINT_LENGTH = 40

    /** The most certificates one eid may carry before it is refused as implausible. */
    const val MAX_CANDIDATES = 32

    /** Hex digits in the verifying window. */
    const val WINDOW = 8

    /**
     * The head a carrying match is tested against -- the first 25 characters of a sound `u4` eid,
     * else the eid as given.
     */
    fun head(eid: String): String =
        if (eid.startsWith("u4") && Eid.bodyIsSound(eid)) eid.substring(0, 25) else eid

    /**
     * The older `=` spelling of [head] (`u4=`/`u5=` followed by the rest), or `null` when [head] is
     * not a `u4`/`u5` form.
     */
    fun oldHead(head: String): String? {
      // Bare "u4" or "u5", with nothing after the digit, has no older spelling and gives null.
      if (head.length <= 2 || head[0] != 'u' || (head[1] != '4' && head[1] != '5')) return null
      return "u${head[1]}=${head.substring(2)}"
    }

    /** Whether a uid carries the head, in either spelling. */
    fun carries(uid: String, head: String, old: String?): Boolean =
        uid.contains(head) || (old != null && uid.contains(old))

    /**
     * The one candidate whose eight digits at [offset] match what was typed.
     *
     * Anything but hex digits is ignored, as is case. Returns null when the typed text is not eight
     * hex digits or not exactly one candidate matches.
     */
    fun matchWindow(candidates: List<String>, offset: Int, typed: String): String? {
      // Spaces, dashes and other non-hex characters are dropped. For example, "1a2b 3c4d" becomes
      // "1A2B3C4D".
      val wanted =
          typed.filter { it in '0'..'9' || it.lowercaseChar() in 'a'..'f' }.uppercase()
      if (wanted.length != WINDOW) return null
      // If zero candidates match, or more than one does, the result is null, so a window shared by
      // two candidates resolves to none.
      return candidates.singleOrNull { fp ->
        fp.length == FINGERPRINT_LENGTH &&
            fp.substring(offset, offset + WINDOW).equals(wanted, ignoreCase = true)
      }
    }

    /**
     * Where the verifying window sits: one of the five [WINDOW]-digit positions of a
     * [FINGERPRINT_LENGTH]-digit fingerprint, drawn from [random].
     */
    fun drawOffset(random: SecureRandom = SecureRandom()): Int {
      // 40 / 8 gives 5 windows, so the possible offsets are 0, 8, 16, 24 and 32.
      val windows = FINGERPRINT_LENGTH / WINDOW
      return random.nextInt(windows) * WINDOW
    }

    /**
     * The fingerprint with the eight-digit window at [offset] hidden, in groups of four, for
     * display.
     */
    fun masked(fingerprint: String, offset: Int): String {
      val hidden = "░".repeat(WINDOW)
      // `offset + WINDOW` must not exceed the fingerprint's length, or substring throws. A
      // 40-digit fingerprint comes out as ten groups of four.
      val text = fingerprint.substring(0, offset) + hidden + fingerprint.substring(offset + WINDOW)
      return text.chunked(4).joinToString(" ")
    }
  }
}
