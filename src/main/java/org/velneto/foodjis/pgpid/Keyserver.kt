package org.velneto.foodjis.pgpid

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import org.velneto.foodjis.R

/**
 * Fetches certificates from keyservers over HKP (`/pks/lookup?op=get`), and
 * publishes them back to the same hosts.
 *
 * Several hosts can be named, so one holding a certificate can answer where
 * another has none. [askEvery] chooses whether to stop at the first host that
 * returns one or to ask every host.
 */
class Keyserver(private val servers: List<String> = DEFAULT_SERVERS,
                private val askEvery: Boolean = false,
                private val open: (String) -> HttpURLConnection = { URL(it).openConnection() as HttpURLConnection }) {

    /**
     * The certificates a lookup gathered, first answer first.
     *
     * [reached] says whether any host *answered*, as opposed to being down,
     * so a caller can tell "the keyserver has no such key" from "we never
     * asked it".
     */
    class Lookup(val bodies: List<ByteArray>, val reached: Boolean) {
        val body: ByteArray? get() = bodies.firstOrNull()
    }

    /** The first certificate any host returns for [search], or null. */
    fun fetch(search: String): ByteArray? = lookup(search).body

    fun lookup(search: String): Lookup {
        val bodies = mutableListOf<ByteArray>()
        var reached = false
        for (server in servers) {
            Journal.asked(R.string.journal_ask, host(server), search)
            val answer = runCatching { ask(lookupUrl(server, search)) }
            answer.onSuccess { reached = true; learn(server, it) }
            if (answer.exceptionOrNull() != null) Journal.failed(R.string.journal_unreachable, host(server))
            val body = answer.getOrNull()?.body?.takeIf { it.isNotEmpty() && carriesCertificate(it) }
            if (body == null) Journal.warned(R.string.journal_has_nothing, host(server))
            else {
                bodies.add(body)
                if (!askEvery) break
            }
        }
        return Lookup(bodies, reached)
    }

    /**
     * Fetch a certificate for every one of [searches], asking each host as few
     * times as it allows — one request where honoured, one per key otherwise.
     *
     * [ids] names the keys a certificate's body carries, so that a batch
     * answer settles every search it covers, not only the ones it was asked
     * for by name.
     */
    fun lookupMany(searches: List<String>, ids: (ByteArray) -> Set<String>): Lookup {
        val bodies = mutableListOf<ByteArray>()
        var pending = searches.distinct()
        var reached = false
        for (server in servers) {
            if (pending.isEmpty()) break
            val settled = mutableSetOf<String>()

            // Keep a body that carries a certificate, and mark the searches it covers as settled.
            fun keep(body: ByteArray?) {
                val certificate = body?.takeIf(::carriesCertificate) ?: return
                bodies.add(certificate)
                val carried = ids(certificate)
                settled.addAll(pending.filter { Keyserver.covers(carried, it) })
            }

            val queue = ArrayDeque(pending.chunked(batchFor(server)))
            while (queue.isNotEmpty()) {
                val batch = queue.removeFirst()
                if (batch.size == 1) Journal.asked(R.string.journal_ask, host(server), batch.single())
                else Journal.asked(R.string.journal_ask_many, host(server), batch.size)
                val answer = runCatching { if (batch.size == 1) ask(lookupUrl(server, batch.single())) else ask(lookupUrl(server, batch)) }
                val reply = answer.getOrNull()
                if (reply == null) { Journal.failed(R.string.journal_unreachable, host(server)); break }
                learn(server, reply)
                val multi = reply.multi
                if (batch.size > 1 && multi == null) {
                    // The host did not say it reads several searches at once:
                    // keep what it did answer, and ask for each key it left
                    // unsettled on its own.
                    keep(reply.body)
                    queue.addAll(batch.filter { it !in settled }.map { listOf(it) })
                } else if (batch.size > 1 && reply.code == HttpURLConnection.HTTP_ENTITY_TOO_LARGE && multi != null && multi in 1..<batch.size) {
                    // The host refused the batch but named how many it takes.
                    queue.addAll(batch.chunked(multi))
                } else {
                    keep(reply.body)
                }
                reached = true
            }
            // Logged once per host, rather than once per key.
            if (settled.isEmpty()) Journal.warned(R.string.journal_has_nothing, host(server))
            // When every host is asked, each is asked for every key again.
            if (!askEvery) pending = pending.filter { it !in settled }
        }
        return Lookup(bodies, reached)
    }

    /** How many keys to ask [server] for at once: [MULTI_MAX] for a host not
     * met yet, one at a time for a host that named no limit, and otherwise the
     * limit it named, capped at [MULTI_MAX]. */
    private fun batchFor(server: String): Int = when (val n = multi[endpoint(server)]) {
        null -> MULTI_MAX
        0 -> 1
        else -> n.coerceAtMost(MULTI_MAX)
    }

    /** Remember the limit a host named in its answer, or 0 when it named none. */
    private fun learn(server: String, answer: Answer) {
        val count = answer.multi?.takeIf { it > 0 }
        multi[endpoint(server)] = count ?: 0
    }

    /** Fetch whatever [url] answers, or null when it fails or answers nothing. */
    fun fetchUrl(url: String): ByteArray? {
        Journal.asked(R.string.journal_ask_url, url)
        val answer = runCatching { get(url) }
        if (answer.isFailure) Journal.failed(R.string.journal_url_failed, url)
        return answer.getOrNull()?.takeIf { it.isNotEmpty() }
    }

    private fun host(server: String) = server.substringAfter("://").trimEnd('/')

    fun lookupUrl(server: String, search: String): String {
        val encoded = URLEncoder.encode(search, "UTF-8")
        return "${endpoint(server)}/pks/lookup?op=get&options=mr&search=$encoded"
    }

    fun lookupUrl(server: String, searches: List<String>): String {
        // Each key is searched as it came to us, the way the single-key fetch
        // searches it.
        val encoded = searches.joinToString("") { "&search=" + URLEncoder.encode(it, "UTF-8") }
        return "${endpoint(server)}/pks/lookup?op=get&options=mr$encoded"
    }

    /** The URL [publish] posts a certificate to on [server]. */
    fun addUrl(server: String): String = endpoint(server) + "/pks/add"

    /**
     * Publish [armored] to every host in the list. Returns, per host, whether
     * it took the certificate.
     */
    fun publish(armored: String): Map<String, Boolean> =
        servers.associateWith {
            Journal.asked(R.string.journal_publish, host(it))
            val ok = runCatching { post(addUrl(it), "keytext=" + URLEncoder.encode(armored, "UTF-8")) }.getOrDefault(false)
            if (ok) Journal.done(R.string.journal_published, host(it)) else Journal.failed(R.string.journal_refused, host(it))
            ok
        }

    private fun post(url: String, body: String): Boolean {
        val c = open(url)
        try {
            c.requestMethod = "POST"
            c.doOutput = true
            c.connectTimeout = 15_000
            c.readTimeout = 20_000
            c.setRequestProperty("User-Agent", "foodjis-android")
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            c.outputStream.use { it.write(body.toByteArray()) }
            return c.responseCode in 200..299
        } finally { c.disconnect() }
    }

    /** What a host said: the body if it had one, and the ceiling it named. */
    private class Answer(val code: Int, val body: ByteArray?, val multi: Int?)

    private fun get(url: String): ByteArray? = ask(url).body

    private fun ask(url: String): Answer {
        val c = open(url)
        try {
            c.requestMethod = "GET"
            c.connectTimeout = 15_000
            c.readTimeout = 15_000
            c.setRequestProperty("User-Agent", "foodjis-android")
            val code = c.responseCode
            // A missing key is a 404, not an error — treat it as "no key here"
            // and keep going.
            val body = when (code) {
                HttpURLConnection.HTTP_OK -> c.inputStream.readBytes()
                else -> null
            }
            val multi = c.getHeaderField(MULTI_HEADER)?.trim()?.toIntOrNull()
            return Answer(code, body, multi)
        } finally { c.disconnect() }
    }

    companion object {
        /** The most searches one request may carry. */
        const val MULTI_MAX = 100

        /** The header in which a host names how many searches it takes in one request. */
        const val MULTI_HEADER = "X-HKP-Multi-Search"

        val DEFAULT_SERVERS = listOf("",
            "")
        const val MAX_SERVERS = 5
        const val HKP_PORT = 11371

        /**
         * What each host can take in one request, learned from its answers
         * and kept for the life of the process.
         */
        private val multi = ConcurrentHashMap<String, Int>()

        /** Forget every host's learned ceiling. */
        internal fun forgetMultiSearch() = multi.clear()

        /** Whether a certificate carrying [ids] settles [search]. */
        fun covers(ids: Set<String>, search: String): Boolean {
            val id = search.removePrefix("0x").removePrefix("0X").uppercase()
            if (id in ids) return true
            // A short 8-hex id is covered by the 16-hex id it ends.
            if (id.length == 8) return ids.any { it.length == 16 && it.endsWith(id) }
            return false
        }

        /** Clean up the servers a user typed into Settings: what [canonical] can
         *  read, without repeats, and at most [MAX_SERVERS] of them. */
        fun servers(lines: List<String>): List<String> =
            lines.mapNotNull { canonical(it) }.distinct().take(MAX_SERVERS)

        /** The entries [servers] would drop — blanks aside — so Settings can say why a host was
         *  ignored instead of quietly doing so. */
        fun unreadable(lines: List<String>): List<String> =
            lines.map { it.trim() }.filter { it.isNotEmpty() && canonical(it) == null }

        /**
         * The one form a typed server is stored in, or null when it does not
         * parse as an http or https server with a host.
         */
        fun canonical(typed: String): String? {
            val url = runCatching { URL(endpoint(typed)) }.getOrNull() ?: return null
            if (url.protocol !in setOf("http", "https") || url.host.isNullOrEmpty()) return null
            // Java's URL accepts a host with a space or a newline in it; a host
            // has no business with either.
            if (url.host.any { it.isWhitespace() }) return null
            val path = url.path.trimEnd('/')
            return when {
                // https keeps its port; HKP's own port is left implied, and any
                // other is written out (80 when none was given).
                url.protocol == "https" -> "hkps://${url.authority}$path"
                url.port == HKP_PORT -> "hkp://${url.host}$path"
                else -> "hkp://${url.host}:${url.port.takeIf { it != -1 } ?: 80}$path"
            }
        }

        /**
         * The base URL a stored entry stands for: hkp becomes http with HKP's
         * port filled in where none was given, hkps becomes https, and anything
         * else is left as it is.
         */
        fun endpoint(server: String): String {
            var base = server.trim().trimEnd('/')
            val colon = base.indexOf("://")
            val scheme = if (colon < 0) "" else base.substring(0, colon).lowercase()
            val rest = if (colon < 0) base else base.substring(colon + 3)
            // A bracketed IPv6 address carries colons of its own; only one after
            // the bracket names a port.
            base = when (scheme) {
                "hkp" -> if (rest.substringBefore('/').substringAfterLast(']').contains(':'))
                    "http://$rest" else "http://${rest.substringBefore('/')}:$HKP_PORT${rest.substring(rest.substringBefore('/').length)}"
                "http" -> "http://$rest"
                "hkps", "https" -> "https://$rest"
                // Anything else is left for the caller to refuse, not laundered
                // into something else.
                else -> return base
            }
            return base
        }

        /** True if [body] looks like a wire certificate. */
        fun carriesCertificate(body: ByteArray): Boolean {
            if (body.isEmpty()) return false
            if (String(body, Charsets.ISO_8859_1).contains("-----BEGIN PGP PUBLIC KEY BLOCK-----")) return true
            val first = body[0].toInt() and 0xFF
            return first in 0x98..0x9B || first == 0xC6   // old & new public-key packets
        }
    }
}
