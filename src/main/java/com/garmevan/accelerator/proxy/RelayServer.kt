/*
 * Runs a local HTTP proxy on listenPort that accepts CONNECT tunnels and plain HTTP requests, and
 * decides per host whether to dial the target directly or reach it through an upstream relay by
 * sending that relay a CONNECT request. An accept thread hands each client to a cached thread
 * pool, and handleClient parses the request line and dispatches to handleConnect or
 * handleHttpRequest. Both handlers end in pipe, where two threads copy bytes in each direction
 * until the streams end. The relay is used only when enabled is true and shouldProxy accepts the
 * host; updateUpstream affects connections opened after it.
 */
package com.garmevan.accelerator.proxy

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLParameters
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * 规则分流本地代理：
 * - 未命中代理规则：本机直连目标站（socket 先交给 socketProtector）
 * - 命中代理规则：经上游 relay 转发
 */
class RelayServer(
    private val listenPort: Int = 18888,
) {
    /**
     * Invoked on every outgoing socket before connect; its Boolean result is ignored.
     */
    var socketProtector: ((Socket) -> Boolean)? = null
    /**
     * Host-based routing predicate; the default routes every host direct.
     */
    var shouldProxy: (String) -> Boolean = { false }

    private var serverSocket: ServerSocket? = null
    /**
     * Reassigned in stop, because a shut-down executor rejects new tasks after a later start.
     */
    private var workers = Executors.newCachedThreadPool()
    private val running = AtomicBoolean(false)
    /**
     * Volatile so worker threads see the host and port written by updateUpstream without locking.
     */
    @Volatile private var upstreamHost: String = ""
    @Volatile private var upstreamPort: Int = 443
    /**
     * Master switch: while false, every connection goes direct whatever shouldProxy says.
     */
    var enabled: Boolean = false

    fun updateUpstream(host: String, port: Int) {
        upstreamHost = host
        upstreamPort = port
    }

    fun isRunning(): Boolean = running.get()

    @Synchronized
    fun start(): Boolean {
        // A second start while running reports success without rebinding.
        if (running.get()) return true
        return try {
            serverSocket = ServerSocket().apply {
                // Lets a quick restart rebind the port while old connections linger in TIME_WAIT.
                reuseAddress = true
                bind(InetSocketAddress("", listenPort))
            }
            running.set(true)
            Thread({
                while (running.get()) {
                    try {
                        // stop closes the socket, which makes accept throw; the null check covers
                        // serverSocket already cleared by stop.
                        val client = serverSocket?.accept() ?: break
                        workers.execute { handleClient(client) }
                    } catch (_: IOException) {
                        // An accept error while still running is skipped and the loop keeps
                        // accepting.
                        if (!running.get()) break
                    }
                }
            }, "jianyuan-relay-accept").apply {
                // Daemon, so the accept thread never keeps the process alive.
                isDaemon = true
                start()
            }
            true
        } catch (_: Exception) {
            // A bind failure, such as the port being in use, returns false with running still
            // false, since running is set only after bind succeeds.
            false
        }
    }

    @Synchronized
    fun stop() {
        // getAndSet turns a repeated stop into a no-op.
        if (!running.getAndSet(false)) return
        try { serverSocket?.close() } catch (_: IOException) {}
        serverSocket = null
        workers.shutdownNow()
        // A fresh pool so a later start can schedule clients again.
        workers = Executors.newCachedThreadPool()
    }

    private fun handleClient(client: Socket) {
        // Two-minute read timeout, so a silent client cannot hold a worker indefinitely.
        client.soTimeout = 120_000
        try {
            client.use { sock ->
                val input = BufferedInputStream(sock.getInputStream())
                val output = BufferedOutputStream(sock.getOutputStream())
                // The client closed before sending a line, so there is nothing to answer.
                val line = readLine(input) ?: return
                // Example: "CONNECT example.com:443 HTTP/1.1" yields method CONNECT and target
                // example.com:443.
                val parts = line.split(" ")
                if (parts.size < 2) {
                    writeResponse(output, "HTTP/1.1 400 Bad Request\r\n\r\n")
                    return
                }
                val method = parts[0]
                val target = parts[1]
                when (method) {
                    "CONNECT" -> handleConnect(sock, input, output, target)
                    "GET", "POST", "PUT", "DELETE", "HEAD", "PATCH", "OPTIONS" ->
                        handleHttpRequest(sock, input, output, parts)
                    else -> writeResponse(output, "HTTP/1.1 400 Bad Request\r\n\r\n")
                }
            }
        } catch (_: Exception) {
        }
    }

    private fun handleConnect(
        client: Socket,
        input: BufferedInputStream,
        output: BufferedOutputStream,
        target: String,
    ) {
        // The CONNECT headers are not used, so they are consumed up to the blank line before
        // tunneling.
        skipHeaders(input)
        // Example: "example.com:8443" gives port 8443, while "example.com:x" and "example.com"
        // both give 443.
        val (host, port) = if (target.contains(":")) {
            target.substringBefore(":") to (target.substringAfter(":").toIntOrNull() ?: 443)
        } else {
            target to 443
        }
        val useRelay = enabled && shouldProxy(host)
        val upstream = if (useRelay) {
            // The relay receives the raw target string, so it sees the client's host:port
            // unchanged.
            connectUpstream(target)
        } else {
            connectDirect(host, port)
        }
        if (upstream == null) {
            writeResponse(output, "HTTP/1.1 502 Bad Gateway\r\n\r\n")
            return
        }
        // Success is reported only once the outbound leg is open.
        writeResponse(output, "HTTP/1.1 200 Connection Established\r\n\r\n")
        pipe(client, upstream)
    }

    private fun handleHttpRequest(
        client: Socket,
        input: BufferedInputStream,
        output: BufferedOutputStream,
        parts: List<String>,
    ) {
        val method = parts[0]
        val urlStr = parts[1]
        // A proxy request carries an absolute URL; a bare path such as "/index" has no scheme,
        // fails here and gets 400.
        val url = try {
            URI(urlStr).toURL()
        } catch (_: Exception) {
            writeResponse(output, "HTTP/1.1 400 Bad Request\r\n\r\n")
            return
        }
        val host = url.host
        val port = if (url.port > 0) url.port else 80
        val headers = mutableListOf<String>()
        while (true) {
            val h = readLine(input) ?: break
            if (h.isEmpty()) break
            headers.add(h)
        }
        val useRelay = enabled && shouldProxy(host)
        val upstream = if (useRelay) {
            // Plain HTTP through the relay is also tunneled with CONNECT host:port, after which
            // the request is written in origin form.
            connectUpstream("$host:$port")
        } else {
            connectDirect(host, port)
        }
        if (upstream == null) {
            writeResponse(output, "HTTP/1.1 502 Bad Gateway\r\n\r\n")
            return
        }
        val path = url.path.orEmpty().ifBlank { "/" } + (url.query?.let { "?$it" } ?: "")
        val upOut = BufferedOutputStream(upstream.getOutputStream())
        upOut.write("$method $path HTTP/1.1\r\n".toByteArray(Charsets.ISO_8859_1))
        // Host is rebuilt from the URL, with the port appended only when it is not 80.
        upOut.write("Host: $host${if (port != 80) ":$port" else ""}\r\n".toByteArray(Charsets.ISO_8859_1))
        for (h in headers) {
            // Proxy-* headers are addressed to this proxy and dropped; the client's Host line is
            // replaced by the one written above.
            if (h.startsWith("Proxy-", ignoreCase = true) || h.startsWith("Host:", ignoreCase = true)) continue
            upOut.write("$h\r\n".toByteArray(Charsets.ISO_8859_1))
        }
        upOut.write("\r\n".toByteArray(Charsets.ISO_8859_1))
        // pipe reads the raw socket stream, so any body bytes already held in this buffer must be
        // forwarded here or they would be lost.
        upOut.write(input.readNBytes(input.available()))
        upOut.flush()
        pipe(client, upstream)
    }

    private fun connectDirect(host: String, port: Int): Socket? {
        return try {
            Socket().apply {
                // Same two-minute read timeout as the client side, plus a 15-second connect
                // timeout.
                soTimeout = 120_000
                // The protector runs before connect, so the socket is handled before any packet
                // leaves.
                socketProtector?.invoke(this)
                connect(InetSocketAddress(host, port), 15_000)
            }
        } catch (_: IOException) {
            null
        }
    }

    /**
     * Returns a socket already tunneled to target through the relay, or null on failure, closing
     * the relay socket in that case.
     */
    private fun connectUpstream(target: String): Socket? {
        var upstream: Socket? = null
        return try {
            upstream = openUpstream()
            val upOut = BufferedOutputStream(upstream.getOutputStream())
            val upIn = BufferedInputStream(upstream.getInputStream())
            upOut.write("CONNECT $target HTTP/1.1\r\nHost: $target\r\nProxy-Connection: keep-alive\r\n\r\n".toByteArray(Charsets.ISO_8859_1))
            upOut.flush()
            val status = readLine(upIn) ?: run {
                upstream.close()
                return null
            }
            // Any status line without " 200", such as a 407 reply, rejects the tunnel.
            if (!status.contains(" 200")) {
                upstream.close()
                return null
            }
            skipHeaders(upIn)
            upstream
        } catch (_: IOException) {
            upstream?.close()
            null
        }
    }

    private fun openUpstream(): Socket {
        val plain = Socket().apply {
            soTimeout = 120_000
            socketProtector?.invoke(this)
            connect(InetSocketAddress(upstreamHost, upstreamPort), 15_000)
        }
        // Only port 443 gets TLS; any other port talks to the relay in plain text.
        if (upstreamPort != 443) return plain
        val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
        // autoClose true makes closing the TLS socket also close plain.
        return (factory.createSocket(plain, upstreamHost, upstreamPort, true) as SSLSocket).apply {
            sslParameters = SSLParameters().apply {
                // SNI and HTTPS hostname verification both use upstreamHost, so the relay
                // certificate must match that name.
                serverNames = listOf(SNIHostName(upstreamHost))
                endpointIdentificationAlgorithm = "HTTPS"
            }
            // Closed here because the caller never receives a reference when the handshake throws.
            try { startHandshake() } catch (e: IOException) { close(); throw e }
        }
    }

    /**
     * Blocks the worker until both directions finish; b is closed by use here, a by handleClient.
     */
    private fun pipe(a: Socket, b: Socket) {
        try {
            b.use { remote ->
                val t1 = Thread({ pump(a.getInputStream(), remote.getOutputStream()) }, "garmevan-pipe-a").apply { isDaemon = true }
                val t2 = Thread({ pump(remote.getInputStream(), a.getOutputStream()) }, "garmevan-pipe-b").apply { isDaemon = true }
                t1.start()
                t2.start()
                // Each pump ends on end of stream, an I/O error or the two-minute read timeout, so
                // an idle direction is released after that timeout.
                t1.join()
                t2.join()
            }
        } catch (_: Exception) {
        }
    }

    private fun pump(input: InputStream, output: OutputStream) {
        // Flushing after every read keeps interactive traffic from waiting in the buffer.
        val buf = ByteArray(16384)
        try {
            while (true) {
                val n = input.read(buf)
                if (n <= 0) break
                output.write(buf, 0, n)
                output.flush()
            }
        } catch (_: IOException) {
        }
    }

    /**
     * Drops every CR and stops at LF, so CRLF and bare LF both work; bytes map one to one to
     * chars. Returns null only at end of stream with nothing read, otherwise the partial line.
     */
    private fun readLine(input: BufferedInputStream): String? {
        val sb = StringBuilder()
        while (true) {
            val b = input.read()
            if (b == -1) return if (sb.isEmpty()) null else sb.toString()
            if (b == '\n'.code) return sb.toString()
            if (b != '\r'.code) sb.append(b.toChar())
        }
    }

    private fun skipHeaders(input: BufferedInputStream) {
        while (true) {
            val h = readLine(input) ?: break
            if (h.isEmpty()) break
        }
    }

    /**
     * Write errors are ignored; a broken client connection surfaces on later reads or in pipe.
     */
    private fun writeResponse(output: BufferedOutputStream, text: String) {
        try {
            output.write(text.toByteArray(Charsets.ISO_8859_1))
            output.flush()
        } catch (_: IOException) {
        }
    }
}
