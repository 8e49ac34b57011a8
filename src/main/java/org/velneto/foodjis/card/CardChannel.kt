package org.velneto.foodjis.card

/**
 * The way to a card: one command APDU in, its response APDU (data and status word) out, as NFC's
 * `IsoDep.transceive` does.
 */
fun interface CardChannel {
    fun transceive(command: ByteArray): ByteArray
}
