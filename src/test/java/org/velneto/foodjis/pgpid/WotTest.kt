/*
 * Builds a small web of trust in a temporary CertStore and checks which certs Wot counts as
 * certified from an anchor. person() makes a key, has each earlier person it names certify its
 * uid, and stores the result. Signers must be made before the people they certify, since their
 * secret keys are looked up by name. Wot.seenFrom then takes the anchor's fingerprint and the
 * credit given to each fingerprint.
 */
package org.velneto.foodjis.pgpid

import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPSecretKeyRing
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.pgpainless.PGPainless
import org.pgpainless.key.protection.SecretKeyRingProtector

class WotTest {

    @get:Rule val dir = TemporaryFolder()

    /**
     * Lazy, because the rule creates its folder only when a test starts.
     */
    private val store by lazy { CertStore(dir.root) }
    /**
     * Secret keys by name, so that later people can be certified by earlier ones.
     */
    private val keys = mutableMapOf<String, PGPSecretKeyRing>()

    /** A new key for [name], stored with the certifications of [by] on its uid. */
    private fun person(name: String, vararg by: String): String {
        val key = PGPainless.generateKeyRing().modernKeyRing("$name <$name@example.org>")
        keys[name] = key
        var cert: PGPPublicKeyRing = PGPainless.extractCertificate(key)
        // Each signer certifies the uid on the cert built so far, so the certifications pile up.
        for (signer in by) cert = PGPainless.certify().userIdOnCertificate("$name <$name@example.org>", cert)
            .withKey(keys.getValue(signer), SecretKeyRingProtector.unprotectedKeys()).build().certifiedCertificate
        // importCert returns the fingerprint, which serves as the person's id.
        return store.importCert(PGPainless.asciiArmor(cert).toByteArray())
    }

    private fun validity(fingerprint: String, wot: Wot) = Cert.of(store.get(fingerprint)!!, trust = wot).validity

    @Test
    fun certifiedFromTheAnchorThroughFullAndMarginalKeys() {
        val anchor = person("anchor")
        // Credits are keyed by fingerprint.
        val credits = mapOf(
            person("full", "anchor") to Credit.FULL,
            person("m1", "anchor") to Credit.MARGINAL,
            person("m2", "anchor") to Credit.MARGINAL,
            person("m3", "anchor") to Credit.MARGINAL,
            person("never", "anchor") to Credit.NEVER,
            // Credited but not certified itself: its word counts for nothing.
            person("stray") to Credit.FULL,
        )
        val byAnchor = person("t1", "anchor")
        val byFull = person("t2", "full")
        // Three marginal certifiers are enough, while two plus a NEVER key are not.
        val byThree = person("t3", "m1", "m2", "m3")
        val byTwoAndNever = person("t4", "m1", "m2", "never")
        val byStray = person("t5", "stray")
        // The anchor is passed in lowercase.
        val wot = Wot.seenFrom(store, anchor.lowercase(), credits)

        assertEquals(Validity.CERTIFIED, validity(anchor, wot))
        assertEquals(Validity.CERTIFIED, validity(byAnchor, wot))
        assertEquals(Validity.CERTIFIED, validity(byFull, wot))
        assertEquals(Validity.CERTIFIED, validity(byThree, wot))
        assertEquals(Validity.UNCERTIFIED, validity(byTwoAndNever, wot))
        assertEquals(Validity.UNCERTIFIED, validity(byStray, wot))
        // Only the uids asked about count.
        assertEquals(false, wot.isCertified(byFull, listOf("other")))
        // With no anchor nothing is certified.
        assertEquals(Validity.UNCERTIFIED, validity(byAnchor, Wot.seenFrom(store, null, credits)))
    }
}
