/*
 * Runs RelayServer on port 18889 with tinyproxy on 8888 as its upstream, and sends raw HTTP to it.
 * A local HttpServer records the source address, path, headers and body it receives, which shows
 * whether each request went direct or through the upstream.
 */
package com.garmevan.accelerator.proxy

import com.sun.net.httpserver.HttpServer

import java.io.InputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** Needs the relay stand-in (tinyproxy, stubs/tinyproxy.conf) on 127.0.0.1:8888; it connects from 127.0.0.2. */
class RelayServerTest {
    /**
     * Read by the relay's host check on each request, so a test can change the mode between
     * requests.
     */
    private var rules: Map<String, Any> = emptyMap()
    private var seen = ""
    private val target = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val headers = exchange.requestHeaders
            seen = "${exchange.remoteAddress.address.hostAddress} ${exchange.requestURI} host=${headers["Host"]} proxy=${headers.getFirst("Proxy-Authorization")} body=${String(exchange.requestBody.readAllBytes())}"
            exchange.sendResponseHeaders(200, 2)
            exchange.responseBody.use { it.write("ok".toByteArray()) }
        }
        start()
    }
    private val port = target.address.port
    /**
     * Uses 18889, not the engine's 18888, so it does not clash with a running engine.
     */
    private val relay = RelayServer(18889).apply {
        enabled = true
        shouldProxy = { host -> RuleMatcher.shouldProxy(host, rules) }
        updateUpstream("127.0.0.1", 8888)
        start()
    }

    @After
    fun stop() {
        relay.stop()
        target.stop(0)
    }

    /** Sends [request] through the relay; gives the status line and body of the answer. */
    private fun send(request: String, then: String? = null): String = Socket("127.0.0.1", 18889).use { socket ->
        socket.soTimeout = 10_000
        val input = socket.getInputStream()
        socket.getOutputStream().write(request.toByteArray())
        var head = readHead(input)
        // For CONNECT, a 200 answer opens the tunnel; the inner request is then written and its
        // answer read.
        if (then != null && head.startsWith("HTTP/1.1 200")) {
            socket.getOutputStream().write(then.toByteArray())
            head = readHead(input)
        }
        // With no Content-Length the body is read as empty, which is why error answers end in a
        // space.
        val length = Regex("(?i)content-length: *(\\d+)").find(head)?.groupValues?.get(1)?.toInt() ?: 0
        head.lineSequence().first() + " " + String(input.readNBytes(length))
    }

    private fun readHead(input: InputStream): String {
        val head = StringBuilder()
        // Reads one byte at a time up to the blank line, stopping early at end of stream.
        while (!head.endsWith("\r\n\r\n")) head.append(input.read().takeIf { it >= 0 }?.toChar() ?: break)
        return head.toString()
    }

    @Test
    fun sendsEachHostDirectOrThroughTheRelayByTheRules() {
        val post = "POST /page?q=1 HTTP/1.1\r\nHost: 127.0.0.1:$port\r\nContent-Length: 3\r\nConnection: close\r\n\r\na=1"
        for ((mode, from) in listOf("split" to "127.0.0.1", "global" to "127.0.0.2")) {
            rules = mapOf("mode" to mode, "direct_cn" to false)
            // An absolute URL, a wrong Host and a Proxy-Authorization header. The target must see
            // the origin-form path, Host set to the target and no proxy header.
            val plain = "POST http://127.0.0.1:$port/page?q=1 HTTP/1.1\r\nHost: elsewhere\r\nProxy-Authorization: Basic eA==\r\nContent-Length: 3\r\n\r\na=1"
            assertEquals(mode, "HTTP/1.1 200 OK ok", send(plain))
            assertEquals(mode, "$from /page?q=1 host=[127.0.0.1:$port] proxy=null body=a=1", seen)
            seen = ""
            assertEquals(mode, "HTTP/1.1 200 OK ok", send("CONNECT 127.0.0.1:$port HTTP/1.1\r\n\r\n", then = post))
            assertEquals(mode, "$from /page?q=1 host=[127.0.0.1:$port] proxy=null body=a=1", seen)
        }
    }

    @Test
    fun answers502WhenTargetOrRelayFails() {
        val closed = ServerSocket(0).use { it.localPort }
        rules = mapOf("mode" to "split", "direct_cn" to false)
        // A direct CONNECT to a closed port answers 502.
        assertEquals("direct, target down", "HTTP/1.1 502 Bad Gateway ", send("CONNECT 127.0.0.1:$closed HTTP/1.1\r\n\r\n"))
        rules = mapOf("mode" to "global", "direct_cn" to false)
        // Here the upstream answers but cannot reach the target, and the relay still answers 502.
        assertEquals("relay refuses", "HTTP/1.1 502 Bad Gateway ", send("GET http://127.0.0.1:$closed/ HTTP/1.1\r\n\r\n"))
        // Points the upstream at the closed port, so the upstream itself cannot be reached.
        relay.updateUpstream("127.0.0.1", closed)
        assertEquals("relay down", "HTTP/1.1 502 Bad Gateway ", send("CONNECT 127.0.0.1:$port HTTP/1.1\r\n\r\n"))
    }

    @Test
    fun answers400ForABadRequestLineMethodOrUrl() {
        // A line without parts, an unknown method, and a URL that is not absolute.
        for (line in listOf("GARBAGE", "BREW http://127.0.0.1:$port/ HTTP/1.1", "GET /not-absolute HTTP/1.1")) {
            assertEquals(line, "HTTP/1.1 400 Bad Request ", send("$line\r\n\r\n"))
        }
    }
}
