package org.velneto.foodjis.pgpid

import java.io.File

/**
 * Remembers tokens as small key=value text files, one per token id, in [dir].
 */
class TokenCache(private val dir: File) {

    /**
     * @param authentication  optional authentication value stored with the token.
     */
    data class Token(
        val id: String,
        val fingerprint: String?,
        val card: String?,
        val eid: String?,
        val email: String?,
        val seen: Long,
        val authentication: String? = null,
    )

    companion object {
        /** Keeps the current value when there is one; otherwise takes the met one. */
        fun anchorAfterMeeting(current: String?, met: String?): String? = current ?: met
    }

    init {
        dir.mkdirs()
    }

    fun remember(token: Token) {
        if (token.id.isBlank()) return
        // Write failures are swallowed, so remember never reports them.
        runCatching {
            val file = fileFor(token.id)
            val text = buildString {
                append("id=${token.id}\n")
                token.fingerprint?.let { append("fingerprint=$it\n") }
                token.card?.let { append("card=$it\n") }
                token.eid?.let { append("eid=$it\n") }
                token.email?.let { append("email=$it\n") }
                token.authentication?.let { append("authentication=$it\n") }
                append("seen=${token.seen}\n")
            }
            // The whole file is replaced, so fields that are now null vanish from it.
            file.writeText(text)
        }
    }

    /**
     * A missing or unreadable directory gives an empty list; newest seen comes first, and a
     * missing seen counts as 0.
     */
    fun list(): List<Token> =
        (dir.listFiles { f -> f.isFile } ?: emptyArray()).mapNotNull { file ->
            runCatching { read(file) }.getOrNull()
        }.sortedByDescending { it.seen }

    fun forget(id: String): Boolean = fileFor(id).delete()

    private fun read(file: File): Token? {
        val map = file.readLines().mapNotNull { line ->
            val idx = line.indexOf('=')
            // Splitting at the first '=' keeps later '=' in the value, so "email=a=b" reads as
            // email "a=b". Lines with no '=' or with an empty key are dropped.
            if (idx <= 0) null else line.substring(0, idx) to line.substring(idx + 1)
        }.toMap()
        // A file without an id line yields null and is left out of list().
        val id = map["id"] ?: return null
        return Token(
            id = id,
            fingerprint = map["fingerprint"],
            card = map["card"],
            eid = map["eid"],
            email = map["email"],
            seen = map["seen"]?.toLongOrNull() ?: 0L,
            authentication = map["authentication"],
        )
    }

    /** The stored authentication of the token with the given id (case-insensitive), if any. */
    fun authenticationOf(id: String): String? = list().find { it.id.equals(id, ignoreCase = true) }?.authentication

    /**
     * Stores [authentication] on an already remembered token, unless it already has
     * that value (case-insensitive). Unknown ids are ignored.
     */
    fun learn(id: String, authentication: String) {
        // The match ignores case, but the rewrite keeps the stored id and so the same file.
        val t = list().find { it.id.equals(id, ignoreCase = true) } ?: return
        // A null stored authentication never equals the given string, so the first learn always
        // writes.
        if (t.authentication.equals(authentication, ignoreCase = true)) return
        remember(t.copy(authentication = authentication))
    }

    private fun fileFor(id: String): File {
        // Only letters and digits are kept, so the id cannot form paths, separators or dots.
        val safe = id.filter { it.isLetterOrDigit() }
        return File(dir, safe)
    }
}
