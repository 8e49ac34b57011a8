package org.velneto.foodjis.pgpid

import java.security.SecureRandom

import org.velneto.foodjis.card.OpenPgpCard

/**
 * Provision an OpenPGP card: reset it, fill its data objects, import the slot keys and replace the
 * factory PIN and admin PIN with freshly drawn codes.
 */
class ToToken(private val card: OpenPgpCard) {

    class Found(
        val id: String?,
        val label: String?,
        val holder: String?,
        val login: String?,
        val blank: Boolean,
    )

    /** What the card carries now; [Found.blank] when it holds no name, login, URL or key. */
    @Throws(OpenPgpCard.CardRefused::class)
    fun inspect(): Found {
        card.select()
        val holder = inspectText(OpenPgpCard.CARDHOLDER_NAME)
        val login = inspectText(OpenPgpCard.LOGIN_DATA)
        val url = inspectText(OpenPgpCard.CERTIFICATE_URL)
        /**
         * An unreadable fingerprint list counts as holding no key.
         */
        val fp = runCatching { card.fingerprints() }.getOrNull()
        val hasKey = fp?.let { it.signature ?: it.encryption ?: it.authentication } != null
        val aid = runCatching { card.applicationIdentifier() }.getOrNull()
        return Found(
            id = aid?.hex,
            label = aid?.let { listOfNotNull(it.manufacturer, it.serial).joinToString(" ") },
            holder = holder,
            login = login,
            blank = holder == null && login == null && url == null && !hasKey,
        )
    }

    /**
     * Unreadable, empty and whitespace-only objects all become null.
     */
    private fun inspectText(dataObject: Int): String? =
        runCatching { String(card.readDataObject(dataObject)).trim() }.getOrNull()?.takeIf { it.isNotEmpty() }

    /**
     * Write the lot: reset the card, store [login], [url] and, when given, [lang] and [name], import
     * the three [slots] with their fingerprints and creation times, and set freshly drawn codes.
     *
     * A failure in any step is thrown as [Failed] carrying the [Stage] it happened in; the steps
     * before it stay done.
     */
    @Throws(Failed::class)
    fun write(
        slots: List<CardSecret.Slot>,
        login: String,
        url: String,
        lang: String?,
        name: String?,
        random: SecureRandom = SecureRandom(),
    ): Codes {
        // Slots must be exactly indexes 0, 1, 2 in that order, because each index is added to a
        // data object tag below.
        require(slots.map { it.index } == listOf(0, 1, 2)) { "slots" }
        stage(Stage.RESET) { card.factoryReset() }
        stage(Stage.CONFIGURE) {
            // Factory admin PIN.
            card.verifyAdmin(OpenPgpCard.DEFAULT_ADMIN)
            card.putData(OpenPgpCard.LOGIN_DATA, login.toByteArray())
            card.putData(OpenPgpCard.CERTIFICATE_URL, url.toByteArray())
            // Language and name are encoded as US-ASCII, while login and URL use the platform
            // default charset.
            lang?.also { card.putData(OpenPgpCard.LANGUAGE, it.toByteArray(Charsets.US_ASCII)) }
            name?.also { card.putData(OpenPgpCard.CARDHOLDER_NAME, it.toByteArray(Charsets.US_ASCII)) }
        }
        stage(Stage.ATTRIBUTES) {
            // Indexes 0 to 2 address tags 0xC1 to 0xC3.
            slots.forEach { card.putData(OpenPgpCard.KEY_ATTRIBUTES + it.index, it.attributes) }
        }
        stage(Stage.KEYS) {
            card.verifyAdmin(OpenPgpCard.DEFAULT_ADMIN)
            slots.forEach {
                card.importEccKey(it.index, it.secret)
                // Fingerprints go to 0xC7 to 0xC9 and creation times to 0xCE to 0xD0.
                card.putData(OpenPgpCard.KEY_FINGERPRINT + it.index, it.fingerprint)
                // Only the low four bytes are written, so 0x1_0000_0001 is stored as 00 00 00 01.
                card.putData(OpenPgpCard.KEY_CREATED + it.index, seconds(it.created))
            }
        }
        // A six-digit PIN and an eight-digit admin PIN.
        val codes = Codes(
            drawCode(6, random),
            drawCode(8, random),
        )
        stage(Stage.CODES) {
            // Factory PIN and admin PIN.
            card.changePin(OpenPgpCard.DEFAULT_PIN, codes.pin)
            // After the reset the admin PIN is still the factory one, so that is the old value.
            card.changeAdminPin(OpenPgpCard.DEFAULT_ADMIN, codes.admin)
            // Verifying the new codes checks that the card accepted them before they are returned.
            card.verify(codes.pin)
            card.verifyAdmin(codes.admin)
        }
        return codes
    }

    /** Store [certificate] on the card if it fits, timing the write. */
    fun writeCertificate(certificate: ByteArray): Stored {
        val room = card.getMaxCertificateLength() ?: return Stored.NoRoom(null, certificate.size)
        // A certificate exactly as long as the room still fits.
        if (certificate.size > room) return Stored.NoRoom(room, certificate.size)
        val started = System.currentTimeMillis()
        return runCatching<Stored> {
            card.putDataLong(OpenPgpCard.CARDHOLDER_CERTIFICATE, certificate)
            Stored.Written(certificate.size, System.currentTimeMillis() - started)
        }.getOrElse { Stored.Refused(it) }
    }

    /**
     * Only Exception is wrapped, so Errors pass through without a stage.
     */
    private inline fun stage(stage: Stage, block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            throw Failed(stage, e)
        }
    }

    /** The PIN and admin PIN [write] set on the card. */
    class Codes(val pin: String, val admin: String)

    /** The step of [write] that failed. */
    enum class Stage { RESET, CONFIGURE, ATTRIBUTES, KEYS, CODES }

    class Failed(val stage: Stage, cause: Throwable) : Exception(cause.message, cause)

    /**
     * The outcome of [writeCertificate].
     *
     * @param room is in bytes, and `null` means the card gave no maximum certificate length.
     * @param bytes is the size of the certificate.
     */
    sealed interface Stored {
        class NoRoom(val room: Int?, val bytes: Int) : Stored

        class Written(val bytes: Int, val millis: Long) : Stored

        class Refused(val because: Throwable) : Stored
    }

    companion object {
        const val KEYSERVER_HOST = "keys.pgpid.example"

        fun certificateUrl(fingerprint: String) =
            "https://$KEYSERVER_HOST/pks/lookup?op=get&search=0x$fingerprint"

        /**
         * The cardholder field for [email]: the address followed by "<<".
         *
         * `null` when the address holds a character outside '!'..'~', holds a '<' (the field's
         * separator), or the result is longer than 39 characters.
         */
        fun cardholderName(email: String): String? {
            val name = "$email<<".takeIf { email.all { it in '!'..'~' } && '<' !in email } ?: return null
            return name.takeIf { it.length <= 39 }
        }

        /** A two-letter lowercase tag, or null. */
        fun language(tag: String?): String? =
            tag?.lowercase()?.takeIf { it.length == 2 && it.all { c -> c in 'a'..'z' } }

        /**
         * A code of [digits] decimal digits.
         *
         * 250 is the rejection bound — the largest multiple of ten that fits a byte. Without
         * it `mod 10` skews the ten values.
         */
        fun drawCode(digits: Int, random: SecureRandom = SecureRandom()): String = buildString {
            val byte = ByteArray(1)
            repeat(digits) {
                do {
                    random.nextBytes(byte)
                } while (byte[0].toInt() and 0xFF >= 250)
                // Each digit comes from 25 of the 250 accepted byte values, so all ten are equally
                // likely.
                append('0' + (byte[0].toInt() and 0xFF) % 10)
            }
        }

        /** The low four bytes of [value], big-endian. */
        private fun seconds(value: Long): ByteArray = byteArrayOf(
            (value shr 24).toInt().toByte(),
            (value shr 16).toInt().toByte(),
            (value shr 8).toInt().toByte(),
            value.toInt().toByte(),
        )
    }
}
