package org.velneto.foodjis.pgpid

import java.util.Date
import org.bouncycastle.bcpg.SignatureSubpacketTags
import org.bouncycastle.bcpg.attr.ImageAttribute
import org.bouncycastle.bcpg.sig.RevocationReasonTags
import org.bouncycastle.openpgp.PGPPublicKey
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPSignature
import org.bouncycastle.openpgp.PGPSignatureGenerator
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector
import org.bouncycastle.openpgp.PGPUserAttributeSubpacketVector
import org.bouncycastle.openpgp.PGPUserAttributeSubpacketVectorGenerator
import org.pgpainless.PGPainless

object CertEdit {

    private const val IDENTITY_PREFIX = "UID:urn:eid:"

    /**
     * Ajoute un uid au certificat, auto-certifié sur le modèle de l'auto-signature la plus
     * récente : même sous-paquets hachés, sauf la date de création et le drapeau d'uid primaire.
     */
    fun addUserId(ring: PGPPublicKeyRing, uid: String, signer: Signing.Signer,
        now: Date = Date()): PGPPublicKeyRing {
        val key = ring.publicKey
        // Fails when no uid has a positive or default self-certification with hashed subpackets.
        val binding = selfSignature(key) ?: error("ce certificat n'a pas d'auto-signature à suivre")
        val certifier = generator(key, binding, signer)
        certifier.init(PGPSignature.POSITIVE_CERTIFICATION, null)
        val hashed = PGPSignatureSubpacketGenerator(binding.hashedSubPackets)
        // The creation time is removed before the new one is set, so the copy never ends up with
        // two creation-time subpackets.
        hashed.getSubpackets(SignatureSubpacketTags.CREATION_TIME).forEach {
            hashed.removePacket(it)
        }
        // The primary flag is dropped so that a newly added uid never claims to be primary just
        // because its model did.
        hashed.getSubpackets(SignatureSubpacketTags.PRIMARY_USER_ID).forEach {
            hashed.removePacket(it)
        }
        hashed.setSignatureCreationTime(false, now)
        setIssuer(hashed, key)
        certifier.setHashedSubpackets(hashed.generate())
        certifier.setUnhashedSubpackets(
            PGPSignatureSubpacketGenerator().apply { setIssuerKeyID(false, key.keyID) }.generate()
        )
        val vetted = PGPPublicKey.addCertification(key, uid,
            certifier.generateCertification(uid, key))
        return replace(ring, vetted)
    }

    /**
     * Ajoute l'uid d'identité ([IDENTITY_PREFIX]) quand le certificat n'en porte pas encore et que
     * ses uids tenus désignent exactement une identité. S'il n'a pas non plus d'uid de nom, le nom
     * est tiré du premier uid portant l'identité. Sinon le certificat est rendu tel quel.
     */
    fun migrate(ring: PGPPublicKeyRing, signer: Signing.Signer, now: Date = Date()): PGPPublicKeyRing {
        val stands = Cert.of(ring).standingUserIds
        // L'uid d'identité tient déjà : on laisse.
        if (stands.any { it.startsWith(IDENTITY_PREFIX) }) return ring
        // Seuls les uids qui portent une identité comptent.
        val identified = stands.filter { Eid.of(it) != null }
        val identities = identified.mapNotNull(Eid::of).toSet()
        // The set merges several uids that carry the same identity. Zero or two or more distinct
        // identities yield null, and the ring comes back unchanged.
        val identity = identities.singleOrNull() ?: return ring // aucune ou plusieurs : on laisse
        val migrated = addUserId(ring, IDENTITY_PREFIX + identity, signer, now)
        // Un uid de nom tient déjà : rien de plus à ajouter.
        if (stands.any { Property.Kind.ofUid(it) == Property.Kind.NAME }) return migrated
        // A uid like "A B (note) <x@y>" gives "A B". A bare "<x@y>" has no space before '<', so it
        // stays whole and is rejected below by the '<' test.
        val name = identified.first().substringBefore(" (").substringBefore(" <").trim()
        return if (name.isEmpty() || '<' in name) migrated
               else addUserId(migrated, Property.Kind.NAME.uidFor(name), signer, now)
    }

    /**
     * Révoque, par une révocation d'uid auto-signée, tous les uids du certificat qui portent la
     * même adresse que [uid] et qui tiennent encore sur la copie détenue ici.
     */
    fun revokeUserIds(ring: PGPPublicKeyRing, uid: String, signer: Signing.Signer,
        now: Date = Date()): PGPPublicKeyRing {
        // Tous les uids de cette adresse, tels qu'ils figurent au certificat reçu.
        val received = PGPainless.inspectKeyRing(ring, now).userIds
        val targets = Property.sameAddress(received, uid)
        // On ne révoque que ceux qui tiennent encore.
        val standing = Cert.of(ring, now).standingUserIds
        val live = targets.filter { it in standing }
        // Fails when every uid with this address is already revoked. The message gives how many
        // were seen in total.
        check(live.isNotEmpty()) { "cette identité est déjà révoquée sur la copie détenue ici " +
            "(${targets.size} uid vus)" }
        var out = ring
        // Each revocation is applied to the ring returned by the previous one, so all of them
        // accumulate.
        for (u in live) out = revokeOne(out, u, signer, now)
        return out
    }

    /**
     * Ajoute une adresse de courriel. Si des uids portent déjà cette adresse, ils sont
     * re-certifiés à la place, avec l'échéance actuelle de la clé primaire.
     */
    fun addEmail(ring: PGPPublicKeyRing, address: String, signer: Signing.Signer,
        now: Date = Date()): PGPPublicKeyRing {
        val uid = Property.emailUid(address)
        val wanted = Property.addressOf(uid) ?: error("cette adresse ne ressemble pas à une adresse")
        val info = PGPainless.inspectKeyRing(ring, now)
        val existing = info.userIds.filter { Property.addressOf(it) == wanted }
        // With no uid for this address, a fresh one is added, modelled on the latest
        // self-signature.
        if (existing.isEmpty()) return addUserId(ring, uid, signer, now)
        var out = ring
        // Every matching uid gets the expiry read once from the ring as received. A null expiry is
        // written as 0, meaning none.
        for (u in existing) out = resign(out, u, info.primaryKeyExpirationDate, signer, now)
        return out
    }

    /**
     * Re-certifie un uid existant sur le modèle de sa propre auto-signature (à défaut, de
     * l'auto-signature la plus récente du certificat), avec l'échéance [expiry].
     */
    private fun resign(ring: PGPPublicKeyRing, uid: String, expiry: Date?, signer: Signing.Signer,
        now: Date): PGPPublicKeyRing {
        val key = ring.publicKey
        // Falls back to the certificate's latest self-signature when this uid has no
        // self-certification.
        val model = signatureOver(key, uid) ?: selfSignature(key)
            ?: error("ce certificat n'a pas d'auto-signature à suivre")
        val certifier = generator(key, model, signer)
        certifier.init(PGPSignature.POSITIVE_CERTIFICATION, null)
        certifier.setHashedSubpackets(restamped(model, key, expiry, now))
        certifier.setUnhashedSubpackets(issuer(key))
        val vetted = PGPPublicKey.addCertification(key, uid,
            certifier.generateCertification(uid, key))
        return replace(ring, vetted)
    }

    /**
     * Marque [uid] comme uid primaire et retire ce drapeau des autres uids tenus qui le portaient.
     */
    fun setPrimaryUserId(ring: PGPPublicKeyRing, uid: String, signer: Signing.Signer,
        now: Date = Date()): PGPPublicKeyRing {
        val master = ring.publicKey
        val standing = Cert.of(ring, now).standingUserIds
        // The uid must still stand at now, otherwise it cannot be made primary.
        check(uid in standing) { "cette identité ne tient pas sur la copie détenue ici" }
        val info = PGPainless.inspectKeyRing(ring, now)
        // Models are always read from master, the original key, so the certifications added during
        // this loop are never used as models. key only carries the new signatures.
        var key = flag(master, master, uid, true, signer, now)
        for (other in standing) {
            if (other == uid) continue
            // Any exception while reading another uid's flag is treated as not primary, and that
            // uid is left untouched.
            val primary = runCatching {
                info.getLatestUserIdCertification(other)?.hashedSubPackets?.isPrimaryUserID
            }.getOrNull()
            if (primary == true) key = flag(key, master, other, false, signer, now)
        }
        return PGPPublicKeyRing.insertPublicKey(ring, key)
    }

    /**
     * Re-certifie [uid] sur le modèle de son auto-signature, avec le drapeau d'uid primaire fixé à
     * [primary], et ajoute la certification à [carrying].
     */
    private fun flag(carrying: PGPPublicKey, key: PGPPublicKey, uid: String, primary: Boolean,
        signer: Signing.Signer, now: Date): PGPPublicKey {
        val model = signatureOver(key, uid) ?: error("cette identité n'a pas d'auto-signature à suivre")
        val certifier = generator(key, model, signer)
        certifier.init(PGPSignature.POSITIVE_CERTIFICATION, null)
        val hashed = PGPSignatureSubpacketGenerator(model.hashedSubPackets)
        hashed.getSubpackets(SignatureSubpacketTags.CREATION_TIME).forEach { hashed.removePacket(it) }
        hashed.getSubpackets(SignatureSubpacketTags.PRIMARY_USER_ID).forEach { hashed.removePacket(it) }
        hashed.setSignatureCreationTime(false, now)
        // The flag is written explicitly even when false, so a demoted uid carries primary = false
        // rather than no flag.
        hashed.setPrimaryUserID(false, primary)
        setIssuer(hashed, key)
        certifier.setHashedSubpackets(hashed.generate())
        certifier.setUnhashedSubpackets(issuer(key))
        return PGPPublicKey.addCertification(carrying, uid, certifier.generateCertification(uid, key))
    }

    /**
     * Remplace un uid par un autre : l'uid neuf est ajouté d'abord, puis l'ancien est révoqué,
     * s'il est donné et différent du neuf.
     *
     * @param new l'uid neuf.
     */
    fun replaceUserId(ring: PGPPublicKeyRing, old: String?, new: String, signer: Signing.Signer,
        now: Date = Date()): PGPPublicKeyRing {
        val added = addUserId(ring, new, signer, now)
        // The new uid is added before the old one is revoked. When old equals new, nothing is
        // revoked, because that would revoke the uid just added.
        return if (old == null || old == new) added else revokeOne(added, old, signer, now)
    }

    /**
     * Remplace le portrait du certificat : le nouveau JPEG est ajouté et auto-certifié, et chacun
     * des portraits qui tenaient jusque-là reçoit une révocation auto-signée.
     */
    fun replaceImage(ring: PGPPublicKeyRing, jpeg: ByteArray, signer: Signing.Signer,
        now: Date = Date()): PGPPublicKeyRing {
        val key = ring.publicKey
        val model = selfSignature(key) ?: error("ce certificat n'a pas d'auto-signature à suivre")
        val image = PGPUserAttributeSubpacketVectorGenerator().apply {
            setImageAttribute(ImageAttribute.JPEG, jpeg)
        }.generate()
        // Les portraits à révoquer sont relevés sur la clé d'origine, avant l'ajout du neuf ; le
        // même portrait, choisi de nouveau, n'en est pas.
        val outgoing = standingImages(key).filter { it != image }
        var added = key
        added = PGPPublicKey.addCertification(added, image,
            certifyImage(key, model, signer, image, now))
        for (old in outgoing) {
            added = PGPPublicKey.addCertification(added, old, revokeImage(key, model, signer, old, now))
        }
        return replace(ring, added)
    }

    /**
     * Les portraits non vides du certificat dont la dernière auto-signature n'est pas une
     * révocation.
     */
    private fun standingImages(key: PGPPublicKey): List<PGPUserAttributeSubpacketVector> {
        val standing = mutableListOf<PGPUserAttributeSubpacketVector>()
        val all = key.userAttributes ?: return standing
        while (all.hasNext()) {
            val attr = all.next() ?: continue
            // Attributes with no image data are ignored and never revoked.
            if (attr.imageAttribute?.imageData?.isEmpty() != false) continue
            val signatures = key.getSignaturesForUserAttribute(attr) ?: continue
            var last: PGPSignature? = null
            while (signatures.hasNext()) {
                val signature = signatures.next()
                // With !before, a later signature with the same creation time replaces an earlier
                // one, so the last one iterated wins a tie.
                if (signature.keyID == key.keyID &&
                    (last == null || !signature.creationTime.before(last.creationTime))) last = signature
            }
            // An image with no self-signature at all has last == null and counts as standing, so
            // replaceImage revokes it too.
            if (last != null && last.signatureType == PGPSignature.CERTIFICATION_REVOCATION) continue
            standing += attr
        }
        return standing
    }

    /** La certification positive d'un portrait, construite comme celle d'un uid. */
    private fun certifyImage(key: PGPPublicKey, model: PGPSignature, signer: Signing.Signer,
        image: PGPUserAttributeSubpacketVector, now: Date): PGPSignature {
        val certifier = generator(key, model, signer)
        certifier.init(PGPSignature.POSITIVE_CERTIFICATION, null)
        val hashed = PGPSignatureSubpacketGenerator(model.hashedSubPackets)
        // Comme pour un uid : nouvelle date de création, pas de drapeau d'uid primaire.
        hashed.getSubpackets(SignatureSubpacketTags.CREATION_TIME).forEach { hashed.removePacket(it) }
        hashed.getSubpackets(SignatureSubpacketTags.PRIMARY_USER_ID).forEach { hashed.removePacket(it) }
        hashed.setSignatureCreationTime(false, now)
        setIssuer(hashed, key)
        certifier.setHashedSubpackets(hashed.generate())
        certifier.setUnhashedSubpackets(issuer(key))
        return certifier.generateCertification(image, key)
    }

    /** La révocation d'un portrait, avec la raison « n'est plus valide ». */
    private fun revokeImage(key: PGPPublicKey, model: PGPSignature, signer: Signing.Signer,
        image: PGPUserAttributeSubpacketVector, now: Date): PGPSignature {
        val certifier = generator(key, model, signer)
        certifier.init(PGPSignature.CERTIFICATION_REVOCATION, null)
        // The revocation's hashed subpackets are built fresh. Only the hash algorithm is taken
        // from the model.
        val hashed = PGPSignatureSubpacketGenerator()
        hashed.setIssuerFingerprint(false, key)
        hashed.setSignatureCreationTime(false, now)
        // The reason text is left empty. Only the reason code is set.
        hashed.setRevocationReason(false, RevocationReasonTags.USER_NO_LONGER_VALID, "")
        certifier.setHashedSubpackets(hashed.generate())
        certifier.setUnhashedSubpackets(issuer(key))
        return certifier.generateCertification(image, key)
    }

    /**
     * The issuer key id goes in the unhashed area. The fingerprint is set in the hashed area by
     * the callers.
     */
    private fun issuer(key: PGPPublicKey): PGPSignatureSubpacketVector =
        PGPSignatureSubpacketGenerator().apply { setIssuerKeyID(false, key.keyID) }.generate()

    /**
     * Le générateur de signature passant par [Signing.Builder], avec l'algorithme de hachage
     * emprunté au [model].
     */
    private fun generator(key: PGPPublicKey, model: PGPSignature, signer: Signing.Signer) =
        PGPSignatureGenerator(
            Signing.Builder(key.keyID, key.algorithm, signer, model.hashAlgorithm)
        )

    /**
     * Fixe l'échéance du certificat à [at] (aucune échéance si [at] vaut null) : chaque uid valide
     * dont l'adresse n'a pas d'uid révoqué est re-certifié, et chaque sous-clé reçoit une nouvelle
     * signature de liaison portant la même échéance.
     */
    fun setExpiry(ring: PGPPublicKeyRing, at: Date?, signer: Signing.Signer,
        now: Date = Date()): PGPPublicKeyRing {
        val master = ring.publicKey
        // Addresses of every revoked uid. Below, a valid uid sharing one of these addresses is
        // skipped. A uid with no address is kept, because the let chain yields null, which is not
        // true.
        val revokedAddresses = PGPainless.inspectKeyRing(ring, now).userIds
            .filter { PGPainless.inspectKeyRing(ring, now).getUserIdRevocation(it) != null }
            .mapNotNull(Property::addressOf).toSet()
        val live = PGPainless.inspectKeyRing(ring, now).validUserIds
            .filter { Property.addressOf(it)?.let(revokedAddresses::contains) != true }
        // Fails when every valid uid shares an address with a revoked uid.
        check(live.isNotEmpty()) { "ce certificat n'a aucune identité qui tienne" }
        var key = master
        for (uid in live) {
            // Uids with no self-certification of their own are skipped, not failed.
            val model = signatureOver(master, uid) ?: continue
            val certifier = generator(master, model, signer)
            certifier.init(PGPSignature.POSITIVE_CERTIFICATION, null)
            certifier.setHashedSubpackets(restamped(model, master, at, now))
            certifier.setUnhashedSubpackets(issuer(master))
            key = PGPPublicKey.addCertification(key, uid,
                certifier.generateCertification(uid, master))
        }
        // The primary key goes in first. The subkeys come from the original ring, so the loop sees
        // their bindings as they were before this call.
        var out = PGPPublicKeyRing.insertPublicKey(ring, key)
        // Chaque sous-clé porte sa propre échéance, dans sa signature de liaison.
        for (subkey in ring.publicKeys) {
            if (subkey.isMasterKey) continue
            // Subkeys without a binding signature keep their current expiry.
            val model = bindingSignature(subkey) ?: continue
            val certifier = generator(master, model, signer)
            // Signed by master over the pair (master, subkey), as a subkey binding requires.
            certifier.init(PGPSignature.SUBKEY_BINDING, null)
            certifier.setHashedSubpackets(restamped(model, subkey, at, now, master))
            certifier.setUnhashedSubpackets(issuer(master))
            val bound = PGPPublicKey.addCertification(subkey,
                certifier.generateCertification(master, subkey))
            out = PGPPublicKeyRing.insertPublicKey(out, bound)
        }
        return out
    }

    /**
     * Les sous-paquets hachés du [model], repris tels quels sauf la date de création et
     * l'échéance, qui sont refixées ; l'échéance compte depuis [over], l'émetteur est [by].
     */
    private fun restamped(model: PGPSignature, over: PGPPublicKey, at: Date?,
        now: Date, by: PGPPublicKey = over): PGPSignatureSubpacketVector {
        val hashed = PGPSignatureSubpacketGenerator(model.hashedSubPackets)
        hashed.getSubpackets(SignatureSubpacketTags.CREATION_TIME).forEach { hashed.removePacket(it) }
        hashed.getSubpackets(SignatureSubpacketTags.KEY_EXPIRE_TIME).forEach { hashed.removePacket(it) }
        hashed.setSignatureCreationTime(false, now)
        // Une échéance de zéro signifie : pas d'échéance.
        hashed.setKeyExpirationTime(true, at?.let { secondsFrom(over.creationTime, it) } ?: 0L)
        setIssuer(hashed, by)
        return hashed.generate()
    }

    /** Remplace les empreintes d'émetteur déjà présentes par celle de [key]. */
    private fun setIssuer(generator: PGPSignatureSubpacketGenerator, key: PGPPublicKey) {
        // The old fingerprints are listed before the new one is added, so removing them leaves
        // only the fingerprint of key.
        val stale = generator.getSubpackets(SignatureSubpacketTags.ISSUER_FINGERPRINT)
        generator.setIssuerFingerprint(false, key)
        stale.forEach { generator.removePacket(it) }
    }

    /**
     * The division truncates (1500 ms gives 1 s). A date at or before creation is raised to 1
     * second so that it never becomes 0, which would mean no expiry.
     */
    private fun secondsFrom(made: Date, until: Date): Long =
        ((until.time - made.time) / 1000L).coerceAtLeast(1L)

    /** L'auto-certification la plus récente de [uid], ou null s'il n'en a aucune. */
    fun signatureOver(key: PGPPublicKey, uid: String): PGPSignature? {
        val all = key.getSignaturesForID(uid) ?: return null
        var best: PGPSignature? = null
        while (all.hasNext()) {
            val sig = all.next()
            if (sig.keyID == key.keyID &&
                (sig.signatureType == PGPSignature.POSITIVE_CERTIFICATION ||
                 sig.signatureType == PGPSignature.DEFAULT_CERTIFICATION) &&
                sig.hashedSubPackets != null &&
                (best == null || !sig.creationTime.before(best.creationTime))) best = sig
        }
        return best
    }

    /**
     * L'uid auto-certifié le plus récemment et sa signature, ou null si le certificat n'en a aucun.
     */
    fun selfSignatureOver(key: PGPPublicKey): Pair<String, PGPSignature>? {
        var best: Pair<String, PGPSignature>? = null
        for (uid in key.userIDs) {
            val all = key.getSignaturesForID(uid) ?: continue
            while (all.hasNext()) {
                val sig = all.next()
                if (sig.keyID == key.keyID &&
                    (sig.signatureType == PGPSignature.POSITIVE_CERTIFICATION ||
                     sig.signatureType == PGPSignature.DEFAULT_CERTIFICATION) &&
                    sig.hashedSubPackets != null &&
                    (best == null || !sig.creationTime.before(best.second.creationTime))) best = uid to sig
            }
        }
        return best
    }

    /** La plus récente signature de liaison d'une sous-clé ([sub]) ; null si elle n'en a pas. */
    private fun bindingSignature(sub: PGPPublicKey): PGPSignature? {
        // The issuer key id is not checked here, unlike the uid lookups.
        val all = sub.signatures ?: return null
        var best: PGPSignature? = null
        while (all.hasNext()) {
            val sig = all.next()
            if (sig.signatureType == PGPSignature.SUBKEY_BINDING &&
                sig.hashedSubPackets != null &&
                (best == null || !sig.creationTime.before(best.creationTime))) best = sig
        }
        return best
    }

    /**
     * L'auto-signature la plus récente du certificat, tous uids confondus, qui sert de modèle
     * aux nouvelles signatures.
     */
    fun selfSignature(key: PGPPublicKey): PGPSignature? {
        var best: PGPSignature? = null
        for (uid in key.userIDs) {
            val sigs = key.getSignaturesForID(uid) ?: continue
            while (sigs.hasNext()) {
                val sig = sigs.next()
                if (sig.keyID == key.keyID &&
                    (sig.signatureType == PGPSignature.POSITIVE_CERTIFICATION ||
                     sig.signatureType == PGPSignature.DEFAULT_CERTIFICATION) &&
                    sig.hashedSubPackets != null &&
                    (best == null || sig.creationTime.after(best.creationTime))) best = sig
            }
        }
        return best
    }

    private fun replace(ring: PGPPublicKeyRing, key: PGPPublicKey): PGPPublicKeyRing =
        PGPPublicKeyRing.insertPublicKey(ring, key)

    /** La raison portée par la révocation du certificat. */
    enum class Reason(val tag: Byte) {
        COMPROMISED(RevocationReasonTags.KEY_COMPROMISED),
        RETIRED(RevocationReasonTags.KEY_RETIRED),
        SUPERSEDED(RevocationReasonTags.KEY_SUPERSEDED)
    }

    /**
     * Révoque la clé primaire par une révocation de clé auto-signée, avec la raison [why].
     */
    fun revokeKey(ring: PGPPublicKeyRing, why: Reason, signer: Signing.Signer,
        now: Date = Date()): PGPPublicKeyRing {
        val master = ring.publicKey
        // A key that already carries a revocation is refused, so it is never revoked twice.
        check(!master.hasRevocation()) { "ce certificat est déjà révoqué sur la copie détenue ici" }
        val model = selfSignature(master) ?: error("ce certificat n'a pas d'auto-signature à suivre")
        val certifier = generator(master, model, signer)
        certifier.init(PGPSignature.KEY_REVOCATION, null)
        val hashed = PGPSignatureSubpacketGenerator().apply {
            setIssuerFingerprint(false, master)
            setSignatureCreationTime(false, now)
            // The reason text is empty. Only the tag from why is carried.
            setRevocationReason(false, why.tag, "")
        }
        certifier.setHashedSubpackets(hashed.generate())
        certifier.setUnhashedSubpackets(issuer(master))
        val revoked = PGPPublicKey.addCertification(master,
            certifier.generateCertification(master))
        return replace(ring, revoked)
    }

    /**
     * Révoque un uid par une révocation de certification auto-signée, avec la raison
     * « n'est plus valide ».
     */
    private fun revokeOne(ring: PGPPublicKeyRing, uid: String, signer: Signing.Signer,
        now: Date): PGPPublicKeyRing {
        val key = ring.publicKey
        val model = selfSignature(key) ?: error("ce certificat n'a pas d'auto-signature à suivre")
        val certifier = generator(key, model, signer)
        certifier.init(PGPSignature.CERTIFICATION_REVOCATION, null)
        val hashed = PGPSignatureSubpacketGenerator().apply {
            setIssuerFingerprint(false, key)
            setSignatureCreationTime(false, now)
            setRevocationReason(false, RevocationReasonTags.USER_NO_LONGER_VALID, "")
        }
        certifier.setHashedSubpackets(hashed.generate())
        certifier.setUnhashedSubpackets(
            PGPSignatureSubpacketGenerator().apply { setIssuerKeyID(false, key.keyID) }.generate()
        )
        val revoked = PGPPublicKey.addCertification(key, uid,
            certifier.generateCertification(uid, key))
        return replace(ring, revoked)
    }
}
