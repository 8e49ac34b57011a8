/**
 * Stands in for an OpenPGP smart card (version 3.4) reached over NFC, for the commands
 * OpenPgpCard sends: SELECT, GET DATA and GET RESPONSE, VERIFY, CHANGE REFERENCE DATA,
 * RESET RETRY COUNTER, PUT DATA (also chained), key import, TERMINATE DF and ACTIVATE FILE,
 * PSO:COMPUTE DIGITAL SIGNATURE, INTERNAL AUTHENTICATE and PSO:DECIPHER. It signs with Ed25519
 * and deciphers with X25519 on the keys imported into it.
 *
 * Its AID carries the manufacturer FFFF (a test card) and [serial].
 */
package org.velneto.foodjis.stubs

import java.io.ByteArrayOutputStream
import org.bouncycastle.math.ec.rfc7748.X25519
import org.bouncycastle.math.ec.rfc8032.Ed25519
import org.velneto.foodjis.card.CardChannel
import org.velneto.foodjis.card.Tlv

class SoftCard(private val serial: Int = 0x0000_1234) : CardChannel {

    private var pin = DEFAULT_PIN
    private var admin = DEFAULT_ADMIN
    /** Tries left for PW1, the reset code and PW3, as PW STATUS carries them. */
    private val tries = intArrayOf(3, 0, 3)
    private var pinForSigning = false
    private var pinForOther = false
    private var adminVerified = false
    private var terminated = false
    private var signatures = 0
    /** Data objects written with PUT DATA, by tag. */
    private val objects = HashMap<Int, ByteArray>()
    /** Private keys of the signature, decryption and authentication slots. */
    private val keys = arrayOfNulls<ByteArray>(3)
    private val chained = ByteArrayOutputStream()
    /** What is left of an answer, for GET RESPONSE. */
    private var pending = ByteArray(0)

    init {
        factoryState()
    }

    override fun transceive(command: ByteArray): ByteArray {
        val ins = command[1].toInt() and 0xFF
        val p1 = command[2].toInt() and 0xFF
        val p2 = command[3].toInt() and 0xFF
        val extended = command.size > 7 && command[4] == 0.toByte()
        val data = when {
            command.size <= 5 -> ByteArray(0)
            extended -> command.copyOfRange(7, 7 + (((command[5].toInt() and 0xFF) shl 8) or (command[6].toInt() and 0xFF)))
            else -> command.copyOfRange(5, 5 + (command[4].toInt() and 0xFF))
        }
        if (terminated) return if (ins == 0x44) { factoryState(); sw(OK) } else sw(TERMINATED)
        return try {
            val answer = when (ins) {
                0xA4 -> select(data)
                0xCA -> getData((p1 shl 8) or p2)
                0xC0 -> pending
                0x20 -> verify(p2, data)
                0x24 -> change(p2, data)
                0x2C -> resetRetryCounter(p1, p2, data)
                0xDA -> putData((command[0].toInt() and 0x10) != 0, (p1 shl 8) or p2, data)
                0xDB -> importKey((p1 shl 8) or p2, data)
                0xE6 -> terminate()
                0x44 -> ByteArray(0)
                0x2A -> when ((p1 shl 8) or p2) {
                    0x9E9A -> sign(data)
                    0x8086 -> decipher(data)
                    else -> throw Refusal(WRONG_P1P2)
                }
                0x88 -> authenticate(data)
                else -> throw Refusal(UNKNOWN_INS)
            }
            respond(answer, extended)
        } catch (refusal: Refusal) {
            sw(refusal.sw)
        }
    }

    /** A short command gets 256 bytes at most; the rest waits for GET RESPONSE (61xx). */
    private fun respond(answer: ByteArray, extended: Boolean): ByteArray {
        if (extended || answer.size <= 256) {
            pending = ByteArray(0)
            return answer + sw(OK)
        }
        pending = answer.copyOfRange(256, answer.size)
        return answer.copyOfRange(0, 256) + sw(0x6100 or (minOf(pending.size, 256) and 0xFF))
    }

    private fun select(aid: ByteArray): ByteArray {
        if (!aid().copyOf(aid.size).contentEquals(aid) || aid.size < 5) throw Refusal(0x6A82)
        pinForSigning = false
        pinForOther = false
        adminVerified = false
        return ByteArray(0)
    }

    private fun getData(tag: Int): ByteArray = when (tag) {
        0x4F -> aid()
        0x5B, 0x5E, 0x5F50, 0x7F21 -> objects[tag] ?: ByteArray(0)
        0x6E -> tlv(0x6E, tlv(0x4F, aid()) + tlv(0x73,
                tlv(0xC0, EXTENDED_CAPABILITIES) + tlv(0xC1, objects[0xC1]!!) + tlv(0xC2, objects[0xC2]!!) +
                        tlv(0xC3, objects[0xC3]!!) + tlv(0xC4, pwStatus()) +
                        tlv(0xC5, objects[0xC7]!! + objects[0xC8]!! + objects[0xC9]!!) +
                        tlv(0xCD, objects[0xCE]!! + objects[0xCF]!! + objects[0xD0]!!)))
        0x7A -> tlv(0x7A, tlv(0x93, byteArrayOf((signatures ushr 16).toByte(), (signatures ushr 8).toByte(), signatures.toByte())))
        else -> throw Refusal(NOT_FOUND)
    }

    private fun verify(mode: Int, code: ByteArray): ByteArray {
        when (mode) {
            0x81 -> { check(0, pin, code); pinForSigning = true }
            0x82 -> { check(0, pin, code); pinForOther = true }
            0x83 -> { check(2, admin, code); adminVerified = true }
            else -> throw Refusal(WRONG_P1P2)
        }
        return ByteArray(0)
    }

    /** CHANGE REFERENCE DATA: the current code, then the new one, in one piece. */
    private fun change(mode: Int, codes: ByteArray): ByteArray {
        val current = when (mode) { 0x81 -> pin; 0x83 -> admin; else -> throw Refusal(WRONG_P1P2) }
        val length = current.toByteArray().size
        check(if (mode == 0x81) 0 else 2, current, codes.copyOf(minOf(length, codes.size)))
        val new = String(codes.copyOfRange(minOf(length, codes.size), codes.size))
        if (new.length < (if (mode == 0x81) 6 else 8)) throw Refusal(WRONG_DATA)
        if (mode == 0x81) pin = new else admin = new
        return ByteArray(0)
    }

    /** RESET RETRY COUNTER after PW3 was verified (P1 02): a new PW1. */
    private fun resetRetryCounter(p1: Int, p2: Int, new: ByteArray): ByteArray {
        if (p1 != 0x02 || p2 != 0x81) throw Refusal(WRONG_P1P2)
        if (!adminVerified) throw Refusal(NOT_SATISFIED)
        if (new.size < 6) throw Refusal(WRONG_DATA)
        pin = String(new)
        tries[0] = 3
        return ByteArray(0)
    }

    /** A wrong code takes one try (63Cx tells how many are left), none left blocks it (6983); the right one brings them back to three. */
    private fun check(which: Int, expected: String, given: ByteArray) {
        if (tries[which] == 0) throw Refusal(BLOCKED)
        if (!expected.toByteArray().contentEquals(given)) {
            tries[which]--
            throw Refusal(0x63C0 or tries[which])
        }
        tries[which] = 3
    }

    private fun putData(chaining: Boolean, tag: Int, data: ByteArray): ByteArray {
        if (!adminVerified) throw Refusal(NOT_SATISFIED)
        chained.write(data)
        if (chaining) return ByteArray(0)
        val value = chained.toByteArray().also { chained.reset() }
        when (tag) {
            0x5B, 0x5E, 0x5F50, 0x5F2D, 0xC1, 0xC2, 0xC3 -> objects[tag] = value
            in 0xC7..0xC9 -> objects[tag] = value.also { if (it.size != 20) throw Refusal(WRONG_DATA) }
            in 0xCE..0xD0 -> objects[tag] = value.also { if (it.size != 4) throw Refusal(WRONG_DATA) }
            0x7F21 -> objects[tag] = value.also { if (it.size > MAX_CERTIFICATE) throw Refusal(WRONG_LENGTH) }
            else -> throw Refusal(NOT_FOUND)
        }
        return ByteArray(0)
    }

    /** Key import: an extended header list 4D { CRT, 7F48 { 92 length }, 5F48 { private key } }. */
    private fun importKey(header: Int, list: ByteArray): ByteArray {
        if (header != 0x3FFF) throw Refusal(WRONG_P1P2)
        if (!adminVerified) throw Refusal(NOT_SATISFIED)
        val body = Tlv.find(list, 0x4D) ?: throw Refusal(WRONG_DATA)
        val slot = when (body.firstOrNull()?.toInt()?.and(0xFF)) { 0xB6 -> 0; 0xB8 -> 1; 0xA4 -> 2; else -> throw Refusal(WRONG_DATA) }
        val template = Tlv.findNested(body, 0x7F48) ?: throw Refusal(WRONG_DATA)
        val secret = Tlv.findNested(body, 0x5F48) ?: throw Refusal(WRONG_DATA)
        // Only a private key (92) of 32 bytes, into a slot set for EdDSA or ECDH.
        if (!template.contentEquals(byteArrayOf(0x92.toByte(), 32)) || secret.size != 32 ||
                objects[0xC1 + slot]!![0].toInt() !in listOf(ECDH, EDDSA)) throw Refusal(WRONG_DATA)
        keys[slot] = secret
        return ByteArray(0)
    }

    private fun terminate(): ByteArray {
        if (!adminVerified && tries[2] != 0) throw Refusal(NOT_SATISFIED)
        terminated = true
        return ByteArray(0)
    }

    /** PSO:COMPUTE DIGITAL SIGNATURE: Ed25519 over the data sent; PW1 holds for one signature. */
    private fun sign(data: ByteArray): ByteArray {
        if (!pinForSigning) throw Refusal(NOT_SATISFIED)
        val signature = ed25519(0, data)
        pinForSigning = false
        signatures++
        return signature
    }

    private fun authenticate(challenge: ByteArray): ByteArray {
        if (!pinForOther) throw Refusal(NOT_SATISFIED)
        return ed25519(2, challenge)
    }

    private fun ed25519(slot: Int, message: ByteArray): ByteArray {
        val secret = keys[slot] ?: throw Refusal(NOT_FOUND)
        if (objects[0xC1 + slot]!![0].toInt() != EDDSA) throw Refusal(NOT_SATISFIED)
        return ByteArray(Ed25519.SIGNATURE_SIZE).also { Ed25519.sign(secret, 0, message, 0, message.size, it, 0) }
    }

    /** PSO:DECIPHER: A6 { 7F49 { 86 point } } gives the X25519 shared secret. */
    private fun decipher(data: ByteArray): ByteArray {
        if (!pinForOther) throw Refusal(NOT_SATISFIED)
        val secret = keys[1] ?: throw Refusal(NOT_FOUND)
        val point = Tlv.findNested(data, 0xA6, 0x7F49, 0x86)?.takeIf { it.size == 32 } ?: throw Refusal(WRONG_DATA)
        // The key came in as OpenPGP writes a Curve25519 secret: big-endian, the reverse of X25519's order.
        return ByteArray(32).also { X25519.scalarMult(secret.reversedArray(), 0, point, 0, it, 0) }
    }

    private fun factoryState() {
        pin = DEFAULT_PIN
        admin = DEFAULT_ADMIN
        tries[0] = 3; tries[1] = 0; tries[2] = 3
        pinForSigning = false; pinForOther = false; adminVerified = false
        terminated = false
        signatures = 0
        keys.fill(null)
        objects.clear()
        for (tag in listOf(0x5B, 0x5F2D)) objects[tag] = ByteArray(0)
        for (tag in 0xC1..0xC3) objects[tag] = RSA_2048
        for (tag in 0xC7..0xC9) objects[tag] = ByteArray(20)
        for (tag in 0xCE..0xD0) objects[tag] = ByteArray(4)
    }

    private fun aid() = byteArrayOf(0xD2.toByte(), 0x76, 0x00, 0x01, 0x24, 0x01, 0x03, 0x04, 0xFF.toByte(), 0xFF.toByte(),
            (serial ushr 24).toByte(), (serial ushr 16).toByte(), (serial ushr 8).toByte(), serial.toByte(), 0x00, 0x00)

    /** PW1 valid for one signature, the longest codes, then the tries left. */
    private fun pwStatus() = byteArrayOf(0x00, 0x7F, 0x7F, 0x7F, tries[0].toByte(), tries[1].toByte(), tries[2].toByte())

    private class Refusal(val sw: Int) : Exception()

    companion object {
        private const val DEFAULT_PIN = "123456"
        private const val DEFAULT_ADMIN = "12345678"
        private const val MAX_CERTIFICATE = 2048
        private const val ECDH = 0x12
        private const val EDDSA = 0x16
        private val RSA_2048 = byteArrayOf(0x01, 0x08, 0x00, 0x00, 0x20, 0x00)
        /** Key import, PW STATUS and algorithm attributes changeable; no secure messaging; the certificate's limit. */
        private val EXTENDED_CAPABILITIES = byteArrayOf(0x34, 0x00, 0x00, 0x00,
                (MAX_CERTIFICATE ushr 8).toByte(), MAX_CERTIFICATE.toByte(), 0x00, 0xFF.toByte(), 0x00, 0x00)

        private const val OK = 0x9000
        private const val TERMINATED = 0x6285
        private const val WRONG_LENGTH = 0x6700
        private const val NOT_SATISFIED = 0x6982
        private const val BLOCKED = 0x6983
        private const val WRONG_DATA = 0x6A80
        private const val WRONG_P1P2 = 0x6A86
        private const val NOT_FOUND = 0x6A88
        private const val UNKNOWN_INS = 0x6D00

        private fun sw(word: Int) = byteArrayOf((word ushr 8).toByte(), word.toByte())

        private fun tlv(tag: Int, value: ByteArray): ByteArray {
            val tagBytes = if (tag > 0xFF) byteArrayOf((tag ushr 8).toByte(), tag.toByte()) else byteArrayOf(tag.toByte())
            val length = when {
                value.size < 0x80 -> byteArrayOf(value.size.toByte())
                value.size < 0x100 -> byteArrayOf(0x81.toByte(), value.size.toByte())
                else -> byteArrayOf(0x82.toByte(), (value.size ushr 8).toByte(), value.size.toByte())
            }
            return tagBytes + length + value
        }
    }
}
