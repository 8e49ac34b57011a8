package org.velneto.foodjis.card

/**
 * The OpenPGP application identifier read apart: D2 76 00 01 24 01, the version (two bytes), the
 * manufacturer (two bytes), the serial number (four bytes), two bytes for future use.
 */
class Aid(private val bytes: ByteArray) {

    /** The whole identifier in upper-case hex: the token's id. */
    val hex: String get() = bytes.joinToString("") { "%02X".format(it) }

    /** The application's version, as "3.4"; null when the identifier is too short to tell. */
    val version: String? get() = if (bytes.size < 8) null else "${bytes[6].toInt() and 0xFF}.${bytes[7].toInt() and 0xFF}"

    /** The manufacturer's number in hex, as "0006". */
    val manufacturer: String? get() = if (bytes.size < 10) null else hex.substring(16, 20)

    /** The card's serial number in hex, as "12345678". */
    val serial: String? get() = if (bytes.size < 14) null else hex.substring(20, 28)
}
