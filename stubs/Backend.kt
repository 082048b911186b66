// Stand-in for the app's backend, which can't be had here: token renewal, watch time, and HLS media that needs a
// valid token, on the JDK's HTTP server. Written from the app's callers (AuthService, VodService, PlaybackActivity).
package br.cdn.tv.br.stbnative.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Listens on [baseUrl]'s host and port. [refreshToken] is the one refresh token it knows; each renewal issues a
 * random token valid for [lifetime] seconds. VODs are the folders of [media].
 */
class Backend(baseUrl: String, private val refreshToken: String, private val lifetime: Long,
              private val media: File = File("stubs/media")) : AutoCloseable {
    private val expiry = ConcurrentHashMap<String, Long>()
    private val server = URI(baseUrl).let { HttpServer.create(InetSocketAddress(it.host, it.port), 0) }

    /** Seconds watched, by VOD. */
    val watchTime = ConcurrentHashMap<String, Int>()

    /** Each request as "METHOD path?query -> status". */
    val log = CopyOnWriteArrayList<String>()

    init {
        server.createContext("/auth/refresh") { exchange ->
            if (json(exchange)["rtoken"]?.asString != refreshToken) {
                reply(exchange, 401)
            } else {
                val token = UUID.randomUUID().toString()
                expiry[token] = System.nanoTime() + lifetime * 1_000_000_000
                reply(exchange, 200, Gson().toJson(mapOf("token" to token, "lifetime" to lifetime)).toByteArray())
            }
        }
        server.createContext("/vod/") { exchange ->
            val vod = Regex("/vod/([^/]+)/time").matchEntire(exchange.requestURI.path)?.groupValues?.get(1)
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            when {
                vod == null -> reply(exchange, 404)
                !valid(token) -> reply(exchange, 401)
                else -> {
                    watchTime[vod] = json(exchange)["time"].asInt
                    reply(exchange, 204)
                }
            }
        }
        server.createContext("/media/v/") { exchange ->
            val path = Regex("/media/v/(\\w+)/a/([\\w.]+)").matchEntire(exchange.requestURI.path)?.groupValues
            val file = path?.let { File(media, it[1] + "/" + it[2]) }
            val token = exchange.requestURI.query?.split("&")?.find { it.startsWith("t=") }?.substring(2)
            when {
                // Only the multivariant playlist carries the token; what it names by relative URI does not.
                path?.get(2) == "playlist.m3u8" && !valid(token) -> reply(exchange, 403)
                file == null || !file.isFile -> reply(exchange, 404)
                else -> reply(exchange, 200, file.readBytes())
            }
        }
        server.start()
    }

    private fun valid(token: String?) = token != null && expiry[token]?.let { it - System.nanoTime() > 0 } == true

    private fun json(exchange: HttpExchange): JsonObject =
        Gson().fromJson(exchange.requestBody.reader().readText(), JsonObject::class.java)

    private fun reply(exchange: HttpExchange, status: Int, body: ByteArray? = null) {
        log += "${exchange.requestMethod} ${exchange.requestURI} -> $status"
        exchange.sendResponseHeaders(status, body?.size?.toLong() ?: -1)
        body?.let { exchange.responseBody.write(it) }
        exchange.close()
    }

    override fun close() = server.stop(0)
}
