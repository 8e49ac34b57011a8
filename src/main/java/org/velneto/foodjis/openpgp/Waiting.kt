package org.velneto.foodjis.openpgp

import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.security.MessageDigest

/**
 * A file-based waiting room for tickets:
 *
 *  - **ask** — keep data under a content-addressed ticket ([keep]), stored as the [asked] file;
 *  - **answer** — store an answer for a ticket ([answer]);
 *  - **decide** — [take] the answer (removing the ticket), [peek] at it, or [drop] the ticket.
 *
 * Old files are removed by [sweep].
 */
class Waiting(
    private val where: File,
    /** A file not modified for this long is removed by [sweep]. */
    private val keepFor: Long = 10 * 60 * 1000L,
) {

    /**
     * Keep [data] under a ticket named by its SHA-256 digest. Keeping the same data again keeps the
     * existing file and only refreshes its modification time.
     *
     * @return the ticket (the hex digest).
     */
    fun keep(data: InputStream): String {
        where.mkdirs()
        val md = MessageDigest.getInstance("SHA-256")
        // Stream [data] to a temp file, hashing as we go, then move it to its digest name.
        val tmp = File.createTempFile("asking", null, where)
        // The temp file sits in [where], so the rename stays within one directory.
        tmp.outputStream().use { out ->
            val buf = ByteArray(8 * 1024)
            while (true) {
                val read = data.read(buf)
                // A read of -1 marks the end of the stream.
                if (read <= 0) break
                md.update(buf, 0, read)
                out.write(buf, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, so the ticket is always 64 characters; for
        // example, byte -1 becomes "ff".
        val id = md.digest().joinToString("") { "%02x".format(it) }
        val asked = asked(id)
        // An identical blob already kept holds the same bytes, so just drop the temp.
        if (asked.exists()) tmp.delete() else tmp.renameTo(asked)
        // Keeping data again counts as fresh for [sweep].
        asked.setLastModified(System.currentTimeMillis())
        return id
    }

    fun keep(data: ByteArray): String = keep(ByteArrayInputStream(data))

    /** The file holding the data kept for [ticket]. */
    fun asked(ticket: String): File = File(where, "$ticket.asking")

    private fun answered(ticket: String): File = File(where, "$ticket.answer")

    /** Store [what] as the answer for [ticket]. */
    fun answer(ticket: String, what: ByteArray) {
        where.mkdirs()
        // This overwrites any earlier answer and does not check that the ticket was ever asked.
        answered(ticket).writeBytes(what)
    }

    /** Take a ticket's answer, removing both its files; null (and nothing removed) if unanswered. */
    fun take(ticket: String): ByteArray? {
        val f = answered(ticket)
        if (!f.exists()) return null
        val data = f.readBytes()
        // The answer is deleted before the asked file, so a ticket that was taken cannot be taken
        // again.
        f.delete()
        asked(ticket).delete()
        return data
    }

    /** Refresh the modification time of the [asked] file, so [sweep] keeps it longer. */
    fun touch(ticket: String) {
        asked(ticket).setLastModified(System.currentTimeMillis())
    }

    /** Read a ticket's answer without removing it, or null if unanswered. */
    fun peek(ticket: String): ByteArray? {
        val f = answered(ticket)
        return if (f.exists()) f.readBytes() else null
    }

    /** Remove both files of a ticket. */
    fun drop(ticket: String) {
        // Deleting a missing file just returns false, so dropping an unknown ticket does nothing.
        answered(ticket).delete()
        asked(ticket).delete()
    }

    /** Delete every file whose modification time is more than [keepFor] before [now]. */
    fun sweep(now: Long = System.currentTimeMillis()) {
        where.listFiles()?.forEach { f ->
            if (now - f.lastModified() > keepFor) f.delete()
        }
    }
}
