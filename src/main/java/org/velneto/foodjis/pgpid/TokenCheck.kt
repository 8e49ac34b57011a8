/*
 * gathers what an openpgp card reports into a map keyed by Field, fills gaps from a matching
 * certificate, and grades the result. check first calls resolve, which may fetch a certificate or
 * import one into the store, then looks that certificate up in the store. card values pass through
 * a helper that trims them and drops blank ones; certificate values for ID, EMAIL and NAME then
 * overwrite them. Result computes missing and code once, when it is built.
 */
package org.velneto.foodjis.pgpid

import java.io.IOException
import java.security.NoSuchAlgorithmException
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.velneto.foodjis.R
import org.velneto.foodjis.card.Aid
import org.velneto.foodjis.card.OpenPgpCard

/**
 * checks an openpgp card for the data a PGP id token must carry (eid, email, name,
 * public keys, cert url), then scores which of the required fields are missing.
 */
class TokenCheck(
    private val store: CertStore,
    private val keyserver: Keyserver = Keyserver(),
    private val certGet: CertGet = CertGet(store, keyserver),
) {

    data class Card(
        val aid: Aid? = null,
        val url: String? = null,
        val cardholderName: String? = null,
        val login: String? = null,
        val fingerprints: OpenPgpCard.Fingerprints? = null,
        val embeddedCertificate: ByteArray? = null,
    )

    /**
     * only the seven entries with required set count toward missing and code.
     */
    enum class Field(val label: String, val required: Boolean) {
        NAME("pgpid_name", true),
        ID("pgpid_id", true),
        EMAIL("pgpid_email", true),
        SKEY("pgpid_Skeyfpr", true),
        EKEY("pgpid_Ekeyfpr", true),
        AKEY("pgpid_Akeyfpr", true),
        CERTURL("pgpid_certurl", true),
        CKEY("pgpid_Ckeyfpr", false),
        TOKEN_ID("token_ID", false),
        AVERSION("token_AVersion", false),
        MSN("token_MSN", false),
    }

    class Result(
        val values: Map<Field, String>,
        val certificate: PGPPublicKeyRing?,
        val answered: Boolean,
    ) {
        /**
         * kept in Field declaration order, so NAME is listed before ID; an empty string counts as
         * missing.
         */
        val missing: List<Field> = Field.entries.filter {
            it.required && values[it].isNullOrEmpty()
        }
        /**
         * two required fields absent gives 100 + 2 = 102, and all seven absent gives 107, which
         * equals BLANK.
         */
        val code: Int = when {
            !answered -> NO_CARD
            missing.isNotEmpty() -> MISSING_BASE + missing.size
            else -> OK
        }
        val isBlank: Boolean get() = code == BLANK
        val isPgpId: Boolean get() = code == OK
        val fingerprint: String? get() = values[Field.CKEY]
        operator fun get(field: Field): String? = values[field]
    }

    /**
     * exceptions from resolve propagate; with fetch false the url and keyserver steps are skipped,
     * leaving the store and the embedded certificate.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun check(card: Card, fetch: Boolean = true): Result {
        val fingerprint = resolve(card, fetch)
        val values = LinkedHashMap<Field, String>()
        // stores the value trimmed and never stores null, empty or whitespace-only text, so an
        // absent field stays out of the map.
        fun put(f: Field, value: String?) {
            if (!value.isNullOrBlank()) values[f] = value.trim()
        }
        put(Field.TOKEN_ID, card.aid?.hex)
        put(Field.AVERSION, card.aid?.version?.let { "OpenPGP $it" })
        put(Field.MSN, listOfNotNull(card.aid?.manufacturer, card.aid?.serial).joinToString(" "))
        put(Field.CERTURL, card.url)
        put(Field.SKEY, card.fingerprints?.signature)
        put(Field.EKEY, card.fingerprints?.encryption)
        put(Field.AKEY, card.fingerprints?.authentication)
        put(Field.NAME, cleanName(card.cardholderName))
        // an address inside the cardholder name wins over one in the login.
        put(Field.EMAIL, emailIn(card.cardholderName) ?: emailIn(card.login))
        put(Field.ID, Eid.bare(card.login) ?: Eid.of(card.login))
        // values from the certificate, when one is known, override those read off the card
        val found = card.fingerprints?.anchor?.let { store.findByKey(it) }
            ?: fingerprint?.let { store.get(it) }
        // the store is searched by anchor first and by the resolved fingerprint only when that
        // finds nothing; with neither, card values stand alone and CKEY stays missing.
        if (found != null) {
            val cert = Cert.of(found)
            put(Field.CKEY, cert.fingerprint)
            // these writes bypass put, so certificate values replace card values without trimming
            // or the blank check.
            cert.eid?.let { values[Field.ID] = it }
            (cert.primaryEmail ?: cert.emails.firstOrNull())?.let { values[Field.EMAIL] = it }
            fullName(cert)?.let { values[Field.NAME] = it }
        }
        return Result(values, found, true)
    }

    /**
     * finds the fingerprint of the card's certificate. when [fetch] is set, tries the
     * card's certificate url, then the keyservers by key and by address; then the local
     * store by key, and last the certificate embedded on the card.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun resolve(card: Card, fetch: Boolean = true): String? {
        // each successful step returns at once, so later sources are tried only when earlier ones
        // give nothing.
        if (fetch) {
            card.url?.takeIf { it.isNotBlank() }?.let { url ->
                keyserver.fetchUrl(url.trim())?.let { bytes ->
                    runCatching { certGet.importResponse(bytes) }.getOrNull()?.firstOrNull()?.let {
                        return it
                    }
                }
            }
            card.fingerprints?.anchor?.let { print ->
                certGet.fetch("0x$print").firstOrNull()?.let { return it }
            }
            (emailIn(card.cardholderName) ?: emailIn(card.login))?.let {
                certGet.fetch(it).firstOrNull()?.let { id -> return id }
            }
        }
        card.fingerprints?.anchor?.let { print ->
            store.findByKey(print)?.let { return Cert.of(it).fingerprint }
        }
        // null when the card has no certificate or its import fails; a successful import is
        // recorded in the Journal.
        return card.embeddedCertificate?.let { bytes ->
            runCatching { store.importCert(bytes) }.getOrNull()?.also { id ->
                Journal.said(R.string.journal_card_certificate, id)
            }
        }
    }

    /** resolves from a card's certificate url, address and fingerprint alone. */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun resolve(url: String?, email: String?, fingerprint: String?): String? =
        resolve(
            Card(
                url = url,
                cardholderName = email,
                fingerprints = OpenPgpCard.Fingerprints(fingerprint, null, null),
            ),
        )

    private fun cleanName(field: String?): String? {
        val raw = field?.trim() ?: return null
        val address = emailIn(raw) ?: return raw.ifEmpty { null }
        return if (raw == address) address.substringBefore('@').ifEmpty { null }
        else raw.replace(address, "").trim().ifEmpty { null }
    }

    /** the certificate's full name, from its first non-empty FN user id. */
    private fun fullName(cert: Cert): String? {
        for (id in cert.standingUserIds) {
            if (!id.startsWith("FN")) continue
            // FN;params:value takes the first colon, while plain FN expects the colon at index 2,
            // so an id such as FNX:... is skipped.
            val colon = if (id.length > 2 && id[2] == ';') id.indexOf(':') else 2
            if (colon < 2 || colon >= id.length || id[colon] != ':') continue
            // one leading space after the colon is dropped before unescaping; an empty name falls
            // through to the next id.
            VCard.unescape(id.substring(colon + 1).removePrefix(" ")).takeIf { it.isNotEmpty() }?.let { return it }
        }
        return null
    }

    companion object {
        const val OK = 0
        const val NO_CARD = 1
        /**
         * 107 is MISSING_BASE plus the seven required fields, so it marks a card missing every one
         * of them.
         */
        const val BLANK = 100 + 7
        private const val MISSING_BASE = 100

        fun noCard() = Result(emptyMap(), null, answered = false)
        internal fun emailIn(line: String?): String? {
            if (line == null) return null
            var from = line.indexOf('@')
            while (from >= 0) {
                var i = from
                while (i > 0 && (line[i - 1].isLetterOrDigit() || line[i - 1] in "_.%+-")) i--
                var j = from + 1
                while (j < line.length &&
                    (line[j].isLetterOrDigit() || line[j] == '.' || line[j] == '-')
                ) j++
                val domain = line.substring(from + 1, j).trimEnd('.')
                val tld = domain.substringAfterLast('.', "")
                // rejects an empty local part, a dotless domain such as localhost, or a last label
                // shorter than two letters or holding non-letters.
                if (i < from && domain.contains('.') && tld.length >= 2 &&
                    tld.all { it.isLetter() }
                ) return line.substring(i, from + 1 + domain.length)
                from = line.indexOf('@', j)
            }
            return null
        }
    }
}
