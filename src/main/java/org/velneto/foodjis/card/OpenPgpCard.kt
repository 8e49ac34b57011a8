package org.velneto.foodjis.card

import org.velneto.foodjis.R
import org.velneto.foodjis.pgpid.Words

/**
 * The part of the OpenPGP Card that Foodjis speaks: selecting the application, reading its data objects,
 * managing its codes, importing keys, and letting it sign, authenticate or decipher.
 */
class OpenPgpCard(private val channel: CardChannel) {

    /** Cartes ISO 7816-4 refusing a command. */
    class CardRefused(
        val statusWord: Int,
        message: String,
        val wrongCode: Boolean = false,
        /** How many tries left, when it is known. */
        val left: Int? = null,
    ) : Exception(message)

    /** Select the OpenPGP application. */
    fun select() {
        try {
            exchange(byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, AID.size.toByte()) + AID)
        } catch (refusal: CardRefused) {
            if (refusal.statusWord == NOT_FOUND)
                throw CardRefused(refusal.statusWord, Words.of(R.string.card_no_openpgp_here), false)
            throw refusal
        }
    }

    /** GET DATA of a single data object; needs no code. */
    fun readDataObject(tag: Int): ByteArray =
            exchange(byteArrayOf(0x00, 0xCA.toByte(), (tag ushr 8).toByte(), tag.toByte(), 0x00))

    /** The AID, found inside the application related data. */
    fun applicationIdentifier(): Aid? =
            Tlv.findNested(readDataObject(APPLICATION_DATA), APPLICATION_DATA, APPLICATION_IDENTIFIER)
                    ?.let { Aid(it) }

    /** The card’s fingerprints, in order signature, encryption, authentication — whatever is declared. */
    fun fingerprints(): Fingerprints {
        val discretionary = Tlv.findNested(readDataObject(APPLICATION_DATA), APPLICATION_DATA, DISCRETIONARY, FINGERPRINTS)
                ?: return Fingerprints(null, null, null)
        return Fingerprints(fingerprintSlot(discretionary, 0), fingerprintSlot(discretionary, 1), fingerprintSlot(discretionary, 2))
    }

    private fun fingerprintSlot(discretionary: ByteArray, slot: Int): String? {
        val from = slot * 20
        if (discretionary.size < from + 20) return null
        val value = discretionary.copyOfRange(from, from + 20)
        return if (value.all { it == 0.toByte() }) null else value.joinToString("") { "%02x".format(it) }
    }

    /** The cardholder certificate, or null when the card holds none. */
    fun cardholderCertificate(): ByteArray? {
        val certificate = readDataObject(CARDHOLDER_CERTIFICATE)
        return if (certificate.isEmpty()) null else certificate
    }

    /** How many tries each code has left. */
    data class Retries(val pin: Int, val resetCode: Int, val adminPin: Int) {
        val pinIsLastChance get() = pin == 1
        val pinIsBlocked get() = pin == 0
    }

    /** Read from PW STATUS, which needs no code. */
    fun retries(): Retries {
        val state = Tlv.findNested(readDataObject(APPLICATION_DATA), APPLICATION_DATA,
                DISCRETIONARY, PW_STATUS)
                ?: throw CardRefused(0, "the card does not declare the state of its codes")
        if (state.size < 7) throw CardRefused(0, "the state of the codes is short: ${state.size} bytes")
        // bytes 4 to 6: tries left for the PIN, the reset code and the admin code
        return Retries(state[4].toInt() and 0xFF, state[5].toInt() and 0xFF, state[6].toInt() and 0xFF)
    }

    /**
     * How many signatures the card has already made, or null when it does not say.
     *
     * Sought inside the security support template, then anywhere in what the card returned.
     */
    fun signatureCount(): Int? {
        val bareDo = readDataObject(SECURITY_SUPPORT)
        val counter = Tlv.findNested(bareDo, SECURITY_SUPPORT, SIGNATURE_COUNTER)
                ?: Tlv.find(bareDo, SIGNATURE_COUNTER)
                ?: return null
        return counter.fold(0) { count, octet -> (count shl 8) or (octet.toInt() and 0xFF) }
    }

    /** The fingerprint of the signature key, if the card declares one. */
    fun signatureFingerprint(): String? = fingerprints().signature

    /** Give PW1 for deciphering and authenticating. */
    fun verify(pin: String) =
            send(INS_VERIFY, 0x00, MODE_PIN_OTHER, pin)

    /** PW1 validé juste pour une signature. */
    fun verifyForSigning(pin: String) =
            send(INS_VERIFY, 0x00, MODE_PIN_SIGN, pin)

    /** Change PW1 — it takes both codes at once. */
    fun changePin(current: String, new: String) =
            send(INS_CHANGE_REFERENCE_DATA, 0x00, MODE_PIN_SIGN, current + new)

    /** Unblock PIN via admin (command RESET RETRY COUNTER, P1 02: after the admin code has been verified). */
    fun unblockPin(adminPin: String, new: String) {
        // a VERIFY of the admin code opens what the unblocking needs
        send(INS_VERIFY, 0x00, MODE_ADMIN, adminPin)
        send(INS_RESET_RETRY_COUNTER, 0x02, MODE_PIN_SIGN, new)
    }

    /** A VERIFY of the admin code, for managing the card settings. */
    fun verifyAdmin(code: String) =
            send(INS_VERIFY, 0x00, MODE_ADMIN, code)

    /** Change PW3 (the admin code). */
    fun changeAdminPin(current: String, new: String) =
            send(INS_CHANGE_REFERENCE_DATA, 0x00, MODE_ADMIN, current + new)

    /** The limit declared for a certificate, in bytes, if the card declares it (extended capabilities). */
    fun getMaxCertificateLength(): Int? = runCatching {
        val extended = Tlv.findNested(readDataObject(APPLICATION_DATA), APPLICATION_DATA,
                DISCRETIONARY, EXTENDED_CAPABILITIES) ?: return@runCatching null
        if (extended.size >= 6) (((extended[4].toInt() and 0xFF) shl 8) or (extended[5].toInt() and 0xFF)).takeIf { it > 0 }
        else null
    }.getOrNull()

    /** Write an opaque data object (certificate), with command chaining when it is longer than 255 bytes. */
    fun putDataLong(tag: Int, value: ByteArray) {
        if (value.size <= BLOCK) {
            putData(tag, value)
            return
        }
        // Chained form: command-chaining bit on the CLA, then chunks of at most 255 bytes.
        var offset = 0
        while (offset < value.size) {
            val end = minOf(offset + BLOCK, value.size)
            val chunk = value.copyOfRange(offset, end)
            val isLast = end == value.size
            val cla = if (isLast) 0x00 else 0x10
            exchange(byteArrayOf(cla.toByte(), INS_PUT_DATA.toByte(), (tag ushr 8).toByte(), tag.toByte(),
                chunk.size.toByte()) + chunk)
            offset = end
        }
    }

    fun putData(tag: Int, value: ByteArray) {
        // PUT DATA (short form): no response, trailer checked only.
        if (value.size > BLOCK) {
            // Longer values go through putDataLong.
            throw IllegalArgumentException("trop long pour une commande courte")
        }
        exchange(byteArrayOf(0x00, INS_PUT_DATA.toByte(), (tag ushr 8).toByte(), tag.toByte(),
            value.size.toByte()) + value)
    }

    /**
     * Import a 32-byte private scalar, slot = 0 signature, 1 encryption, 2 authentication.
     *
     * The template and the command carrying it are wiped once sent.
     */
    fun importEccKey(slot: Int, scalar: ByteArray) {
        val template = eccImportTemplate(slot, scalar)
        val command = byteArrayOf(0x00, INS_PUT_DATA_ODD.toByte(), 0x3F, 0xFF.toByte(), template.size.toByte()) + template
        try {
            exchange(command)
        } finally {
            template.fill(0)
            command.fill(0)
        }
    }

    /**
     * The factory reset of the card (TERMINATE DF then ACTIVATE FILE).
     * Both codes are blocked beforehand by presenting wrong ones several times.
     */
    fun factoryReset() {
        select()
        for (code in listOf(MODE_PIN_SIGN, MODE_ADMIN)) {
            val bogus = byteArrayOf(0x00, INS_VERIFY.toByte(), 0x00, code.toByte(), 0x20) +
                ByteArray(32) { '@'.code.toByte() }
            repeat(4) { runCatching { channel.transceive(bogus) } }
        }
        val sw = statusWord(channel.transceive(byteArrayOf(0x00, INS_TERMINATE_DF.toByte(), 0x00, 0x00, 0x00)))
        // 9000 and 6985 both let the reset go on
        if (sw != OK && sw != 0x6985) throw CardRefused(sw, explain(sw))
        exchange(byteArrayOf(0x00, INS_ACTIVATE_FILE.toByte(), 0x00, 0x00, 0x00))    // ACTIVATE FILE: no response
        select()
    }

    /** The SIGNATURE ALGORITHM ATTRIBUTES, null when absent or empty. */
    fun signatureAlgorithm(): SignatureAlgorithm? {
        val attributes = Tlv.findNested(readDataObject(APPLICATION_DATA), APPLICATION_DATA,
                DISCRETIONARY, SIGNATURE_ATTRIBUTES) ?: return null
        if (attributes.isEmpty()) return null        // the tag is there, but empty
        return SignatureAlgorithm(attributes[0].toInt() and 0xFF, attributes.copyOfRange(1, attributes.size))
    }

    /**
     * PW1 validé « valable pour plusieurs signatures » ou pour une seule ? Ramené par PW STATUS.
     */
    fun pw1ValidForSeveralSignatures(): Boolean {
        val status = Tlv.findNested(readDataObject(APPLICATION_DATA), APPLICATION_DATA,
                DISCRETIONARY, PW_STATUS) ?: return false
        return status.isNotEmpty() && status[0] == 0x01.toByte()
    }

    /**
     * Sign with the signature key (PSO: COMPUTE DIGITAL SIGNATURE). Raw output, as many bytes as the
     * algorithm dictates.
     */
    fun signDigest(digest: ByteArray): ByteArray =
            exchange(byteArrayOf(0x00, INS_PSO.toByte(), 0x9E.toByte(), 0x9A.toByte(), digest.size.toByte()) +
                    digest + 0x00.toByte())

    /**
     * Sign a challenge with the authentication key (INTERNAL AUTHENTICATE), in extended length above 255 bytes.
     */
    fun authenticate(challenge: ByteArray): ByteArray {
        if (challenge.isEmpty()) throw IllegalArgumentException("nothing to authenticate")
        return exchange(
            if (challenge.size <= BLOCK)
                byteArrayOf(0x00, INS_INTERNAL_AUTHENTICATE.toByte(), 0x00, 0x00, challenge.size.toByte()) +
                        challenge + 0x00.toByte()
            else
                byteArrayOf(0x00, INS_INTERNAL_AUTHENTICATE.toByte(), 0x00, 0x00, 0x00,
                        (challenge.size ushr 8).toByte(), challenge.size.toByte()) + challenge + byteArrayOf(0x00, 0x00)
        )
    }

    /**
     * Open by PSO:DECIPHER with the ephemeral public key.
     */
    fun decipher(ephemeral: ByteArray): ByteArray {
        // A 33-byte key prefixed with 0x40 loses its prefix.
        val key = if (ephemeral.size == 33 && ephemeral[0] == 0x40.toByte()) ephemeral.copyOfRange(1, ephemeral.size) else ephemeral
        val dobj = byteArrayOf(0x86.toByte(), key.size.toByte()) + key
        val datadobj = byteArrayOf(0x7F.toByte(), 0x49, dobj.size.toByte()) + dobj
        val content = byteArrayOf(0xA6.toByte(), datadobj.size.toByte()) + datadobj
        return exchange(byteArrayOf(0x00, INS_PSO.toByte(), 0x80.toByte(), 0x86.toByte(), content.size.toByte()) +
                content + 0x00.toByte())
    }

    // — low level —

    private fun send(ins: Int, p1: Int, p2: Int, pin: String) {
        val password = pin.toByteArray(Charsets.UTF_8)
        val command = byteArrayOf(0x00, ins.toByte(), p1.toByte(), p2.toByte(), password.size.toByte()) + password
        try {
            exchange(command)
        } catch (refusal: CardRefused) {
            throw aboutCode(refusal, ins, p1, p2)
        } finally {
            // The code and the command carrying it are wiped as soon as the card has answered.
            password.fill(0)
            command.fill(0)
        }
    }

    /**
     * Turns the refusal of a wrong or missing code into one telling how many tries are left.
     */
    private fun aboutCode(refusal: CardRefused, ins: Int, p1: Int, p2: Int): CardRefused {
        val sw = refusal.statusWord
        val stated = (sw and 0xFFF0) == 0x63C0
        if (sw != 0x6982 && !stated) return refusal
        // The count comes from the status word when the card gives it, else from PW STATUS.
        val left = if (stated) sw and 0xF else runCatching {
            val retries = retries()
            when {
                p2 == MODE_ADMIN -> retries.adminPin
                ins == INS_RESET_RETRY_COUNTER && p1 == 0x00 -> retries.resetCode
                else -> retries.pin
            }
        }.getOrNull()
        return CardRefused(sw,
                if (left != null) Words.count(R.plurals.card_sw_wrong_code, left, left)
                        ?: Words.of(R.string.card_sw_wrong_code_uncounted)
                else Words.of(R.string.card_sw_wrong_code_uncounted),
                wrongCode = true, left = left)
    }

    /** Send a command and gather the whole answer, without its status word; throws unless the card ends with 9000. */
    private fun exchange(command: ByteArray): ByteArray {
        var response = channel.transceive(command)
        var sw = statusWord(response)
        // 6CXX: wrong expected length, send again with the length the card gives.
        if ((sw and 0xFF00) == 0x6C00) {
            val patched = command.copyOf()
            patched[patched.size - 1] = (sw and 0xFF).toByte()
            response = channel.transceive(patched)
            sw = statusWord(response)
        }
        val output = mutableListOf<Byte>()
        var rounds = 0
        // ISO 7816-4: 61XX = more bytes are waiting, fetched with GET RESPONSE (CLA 00, INS C0).
        while ((sw and 0xFF00) == 0x6100) {
            if (++rounds > MAX_RESPONSE_ROUNDS)
                throw CardRefused(sw, "the card never stops answering")
            output.addAll(response.copyOfRange(0, response.size - 2).toList())
            response = channel.transceive(byteArrayOf(0x00, 0xC0.toByte(), 0x00, 0x00, 0x00))
            sw = statusWord(response)
        }
        if (sw != OK) throw CardRefused(sw, explain(sw))
        output.addAll(response.copyOfRange(0, response.size - 2).toList())
        return output.toByteArray()
    }

    private fun statusWord(response: ByteArray): Int {
        if (response.size < 2) throw CardRefused(0, "an answer too short to carry a status word")
        return ((response[response.size - 2].toInt() and 0xFF) shl 8) or
                (response[response.size - 1].toInt() and 0xFF)
    }

    private fun explain(sw: Int): String = when (sw) {
        NOT_FOUND -> Words.of(R.string.card_sw_no_openpgp)
        0x6982 -> Words.of(R.string.card_sw_not_presented)
        0x6983 -> Words.of(R.string.card_sw_blocked)
        else -> if ((sw and 0xFFF0) == 0x63C0)
            Words.count(R.plurals.card_sw_wrong_code, sw and 0xF, sw and 0xF)
                    ?: Words.of(R.string.card_sw_wrong_code_uncounted)
        else if (sw == 0x6D00) Words.of(R.string.card_sw_unknown_command)
        else Words.of(R.string.card_sw_refused, "%04X".format(sw))
    }

    /** The algorithm attributes of the signature key: its id, then the rest (the curve OID). */
    data class SignatureAlgorithm(val id: Int, val oid: ByteArray) {
        val isRsa get() = id == RSA
        val isEcDsa get() = id == ECDSA
        val isEdDsa get() = id == EDDSA
    }

    /** The declared fingerprints, as hex strings. */
    data class Fingerprints(val signature: String?, val encryption: String?, val authentication: String?) {
        /** The first declared of signature, encryption, authentication. */
        val anchor get() = signature ?: encryption ?: authentication
    }

    companion object {
        val AID = byteArrayOf(0xD2.toByte(), 0x76, 0x00, 0x01, 0x24, 0x01)

        private const val INS_VERIFY = 0x20
        private const val INS_CHANGE_REFERENCE_DATA = 0x24
        private const val INS_RESET_RETRY_COUNTER = 0x2C
        private const val INS_PSO = 0x2A
        private const val INS_INTERNAL_AUTHENTICATE = 0x88
        private const val INS_PUT_DATA = 0xDA
        private const val INS_PUT_DATA_ODD = 0xDB
        private const val INS_TERMINATE_DF = 0xE6
        private const val INS_ACTIVATE_FILE = 0x44

        /** The extended header list importing a 32-byte private scalar into slot 0, 1 or 2; the inner copy is wiped. */
        fun eccImportTemplate(slot: Int, scalar: ByteArray): ByteArray {
            require(slot in 0..2) { "slot" }
            require(scalar.size == 32) { "scalar" }
            val crtTag = when (slot) { 0 -> 0xB6; 1 -> 0xB8; else -> 0xA4 }.toByte()
            val crt = byteArrayOf(crtTag, 0x00, 0x7F, 0x48, 0x02, 0x92.toByte(), scalar.size.toByte()) +
                byteArrayOf(0x5F, 0x48, scalar.size.toByte()) + scalar
            val template = byteArrayOf(0x4D) + length(crt.size) + crt
            crt.fill(0)
            return template
        }

        private fun length(size: Int): ByteArray = when {
            size < 128 -> byteArrayOf(size.toByte())
            size < 256 -> byteArrayOf(0x81.toByte(), size.toByte())
            else -> byteArrayOf(0x82.toByte(), (size ushr 8).toByte(), size.toByte())
        }

        private const val MODE_PIN_OTHER = 0x82        // PW1 for deciphering and authenticating
        private const val MODE_PIN_SIGN = 0x81          // PW1 for signing
        private const val MODE_ADMIN = 0x83             // PW3
        const val RSA = 0x01
        const val ECDSA = 0x13
        const val EDDSA = 0x16

        // — PIN de la carte OpenPGP, par défaut —
        const val DEFAULT_PIN = "123456"
        const val DEFAULT_ADMIN = "12345678"

        // Status words.
        const val OK = 0x9000
        const val NOT_FOUND = 0x6A82

        // The most a short command carries.
        const val BLOCK = 255

        // Data objects that tell apart and qualify the card.
        const val APPLICATION_IDENTIFIER = 0x4F
        const val CARDHOLDER_NAME = 0x5B
        const val LANGUAGE = 0x5F2D
        const val LOGIN_DATA = 0x5E
        const val CERTIFICATE_URL = 0x5F50
        const val DISCRETIONARY = 0x73
        const val APPLICATION_DATA = 0x6E
        const val PW_STATUS = 0xC4
        const val FINGERPRINTS = 0xC5
        const val SECURITY_SUPPORT = 0x7A
        const val SIGNATURE_COUNTER = 0x93        // digital signatures made (part of security support)
        const val CARDHOLDER_CERTIFICATE = 0x7F21
        const val KEY_ATTRIBUTES = 0xC1
        const val EXTENDED_CAPABILITIES = 0xC0
        const val SIGNATURE_ATTRIBUTES = 0xC1

        // Tags of a key's fingerprint and creation date.
        const val KEY_FINGERPRINT = 0xC7
        const val KEY_CREATED = 0xCE

        private const val MAX_RESPONSE_ROUNDS = 64
    }
}
