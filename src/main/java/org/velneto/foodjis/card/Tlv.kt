package org.velneto.foodjis.card

/**
 * Reading BER-TLV data objects as cards return them: one- and two-byte tags, lengths in one byte
 * or after 0x81 / 0x82.
 */
object Tlv {

    /** The value of the first object tagged [tag] in [data], looking inside constructed objects too. */
    fun find(data: ByteArray, tag: Int): ByteArray? {
        for ((found, value, constructed) in read(data)) {
            if (found == tag) return value
            if (constructed) find(value, tag)?.let { return it }
        }
        return null
    }

    /** The value at the end of the path [tags], its first tag being that of an object at the top of [data]. */
    fun findNested(data: ByteArray, vararg tags: Int): ByteArray? {
        var here = data
        for (tag in tags) here = read(here).firstOrNull { it.first == tag }?.second ?: return null
        return here
    }

    /** The objects side by side in [data]; reading stops at the first that does not fit. */
    private fun read(data: ByteArray): List<Triple<Int, ByteArray, Boolean>> {
        val objects = mutableListOf<Triple<Int, ByteArray, Boolean>>()
        var at = 0
        fun next(): Int? = if (at < data.size) data[at++].toInt() and 0xFF else null
        while (at < data.size) {
            val first = next() ?: break
            // Low five bits all set: the tag goes on in the next byte.
            val tag = if (first and 0x1F == 0x1F) (first shl 8) or (next() ?: break) else first
            val length = when (val size = next() ?: break) {
                in 0..0x7F -> size
                0x81 -> next() ?: break
                0x82 -> ((next() ?: break) shl 8) or (next() ?: break)
                else -> break
            }
            if (length > data.size - at) break
            objects += Triple(tag, data.copyOfRange(at, at + length), first and 0x20 != 0)
            at += length
        }
        return objects
    }
}
