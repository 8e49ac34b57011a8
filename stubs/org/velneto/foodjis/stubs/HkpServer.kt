package org.velneto.foodjis.stubs

/*
 * Stands in for an HKP keyserver, on loopback: it answers the lookups and takes the uploads
 * Keyserver sends (`GET /pks/lookup?op=get&options=mr&search=…`, one or several searches, and
 * `POST /pks/add` with a `keytext` form field), and names in `X-HKP-Multi-Search` how many
 * searches it reads in one request. The app reaches it through the keyservers setting.
 */

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.bouncycastle.bcpg.ArmoredOutputStream
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.pgpainless.PGPainless
import org.pgpainless.key.OpenPgpFingerprint

/** An HKP keyserver holding the certificates uploaded to it, reading up to [multiSearch]
 *  searches in one lookup. */
class HkpServer(private val multiSearch: Int = 100) : Closeable {

    private val held = LinkedHashMap<String, PGPPublicKeyRing>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)

    /** The server as the keyservers setting names it. */
    val url = "hkp://127.0.0.1:${http.address.port}"

    fun start(): HkpServer {
        http.createContext("/pks/lookup") { lookup(it) }
        http.createContext("/pks/add") { add(it) }
        http.start()
        return this
    }

    override fun close() = http.stop(0)

    /** Takes [keytext]'s certificates, each merged with what is held of the same key. */
    @Synchronized
    fun add(keytext: String) {
        PGPainless.readKeyRing().publicKeyRingCollection(keytext).forEach { ring ->
            val fp = OpenPgpFingerprint.of(ring).toString()
            held[fp] = held[fp]?.let { PGPPublicKeyRing.join(it, ring) } ?: ring
        }
    }

    /** The certificates [search] finds: by `0x` fingerprint or key id, else by uid text. */
    @Synchronized
    private fun find(search: String): List<PGPPublicKeyRing> = held.values.filter { ring ->
        if (search.startsWith("0x", ignoreCase = true)) {
            val hex = search.substring(2).uppercase()
            ring.publicKeys.asSequence().any {
                OpenPgpFingerprint.of(it).toString() == hex || "%016X".format(it.keyID) == hex
            }
        } else ring.publicKey.userIDs.asSequence().any { it.contains(search, ignoreCase = true) }
    }

    private fun lookup(exchange: HttpExchange) = exchange.use {
        val searches = form(it.requestURI.rawQuery).filter { (k, _) -> k == "search" }.map { (_, v) -> v }
        it.responseHeaders.add("X-HKP-Multi-Search", multiSearch.toString())
        if (searches.size > multiSearch) return@use it.sendResponseHeaders(413, -1)
        val found = searches.flatMap(::find).distinct()
        if (found.isEmpty()) return@use it.sendResponseHeaders(404, -1)
        val body = ByteArrayOutputStream().also { out -> ArmoredOutputStream(out).use { a -> found.forEach { r -> r.encode(a) } } }
        it.responseHeaders.add("Content-Type", "application/pgp-keys")
        it.sendResponseHeaders(200, body.size().toLong())
        it.responseBody.write(body.toByteArray())
    }

    private fun add(exchange: HttpExchange) = exchange.use {
        val keytext = form(it.requestBody.readBytes().decodeToString()).firstOrNull { (k, _) -> k == "keytext" }?.second
        val ok = keytext != null && runCatching { add(keytext) }.isSuccess
        it.sendResponseHeaders(if (ok) 200 else 400, -1)
    }

    private fun form(text: String?): List<Pair<String, String>> =
        text.orEmpty().split('&').filter { it.isNotEmpty() }.map {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
}
