package com.example

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Streams and a signing service on 127.0.0.1 for the player: `*.wav` is 30 s of μ-law silence
 * that ExoPlayer plays by its clock under Robolectric (no decoder takes μ-law there, so no audio
 * track swallows the whole file at once and ends it early), `*.m3u8` a playlist of it, `/auth`
 * answers [authAnswer], and anything else is text that no extractor reads, so playing it fails at
 * once. Every request is recorded with its headers.
 */
class StreamServer : AutoCloseable {
    class Request(val path: String, val query: String?, val headers: Map<String, String>)

    val requests = CopyOnWriteArrayList<Request>()
    @Volatile var authAnswer = """{"ok": false}"""
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val uri = exchange.requestURI
            requests += Request(uri.path, uri.query, exchange.requestHeaders.mapValues { it.value.first() })
            val body = when {
                uri.path.endsWith(".wav") -> silence
                uri.path.endsWith(".m3u8") -> "#EXTM3U\n#EXT-X-TARGETDURATION:30\n#EXTINF:30,\nseg.wav\n#EXT-X-ENDLIST\n".toByteArray()
                uri.path.startsWith("/auth") -> authAnswer.toByteArray()
                else -> "not media".toByteArray()
            }
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    companion object {
        private val silence: ByteArray = run {
            val rate = 8000
            val data = rate * 30
            ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
                .putShort(7).putShort(1).putInt(rate).putInt(rate).putShort(1).putShort(8)
                .put("data".toByteArray()).putInt(data).put(ByteArray(data) { -1 }).array()
        }
    }
}

/** Runs the main looper, its clock keeping pace with real time, until [done] holds (or fails after 10 s). */
fun awaitMain(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
}
