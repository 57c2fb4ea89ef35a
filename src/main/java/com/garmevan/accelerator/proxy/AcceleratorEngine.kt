/*
 * Runs the local relay and keeps it pointed at the quickest reachable route. toggle(true) starts
 * one worker thread that loads the rules and routes, starts the relay and then probes every route
 * on a fixed delay. toggle(false) and shutdown() stop that worker. Results from the worker reach
 * the callbacks only through report(), which drops them once the engine is disabled or shut down.
 * rules is written by the worker and read by the relay's host check, so it is volatile.
 */
package com.garmevan.accelerator.proxy

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.garmevan.accelerator.SecureStore

import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs the local RelayServer and keeps its upstream on the fastest reachable route. The config
 * (routes and rules) lives in SecureStore; the bundled assets/config.json is its first value.
 * Status JSON and readiness reach the caller on the main thread.
 */
class AcceleratorEngine(private val context: Context) {
    var onStatusChanged: ((String) -> Unit)? = null
    /**
     * Called for each probe socket and, through init, for each relay socket; its Boolean result is
     * ignored for probes.
     */
    var socketProtector: ((Socket) -> Boolean)? = null
    var onReadyChanged: ((Boolean) -> Unit)? = null
    var isEnabled: Boolean = false
        private set

    /**
     * The relay's host check and socket protection are wired in init, before any start().
     */
    private val relay = RelayServer(RELAY_PORT)
    private val main = Handler(Looper.getMainLooper())
    private var worker: ScheduledExecutorService? = null
    @Volatile private var rules: Map<String, Any> = emptyMap()
    @Volatile private var shutDown = false
    /** Readiness last reported while enabled; null until the first probe of this toggle. */
    private var ready: Boolean? = null

    init {
        // Reads the rules field on every call, so rules loaded later by the worker take effect
        // without rewiring.
        relay.shouldProxy = { host -> RuleMatcher.shouldProxy(host, rules) }
        // Reads socketProtector at call time, so it may be set after construction; when none is
        // set, the relay gets false.
        relay.socketProtector = { socket -> socketProtector?.invoke(socket) ?: false }
    }

    fun toggle(enabled: Boolean) {
        // Any earlier worker is cancelled first, so repeated toggle(true) calls never leave two
        // probe loops running.
        stopProbing()
        isEnabled = enabled
        relay.enabled = enabled
        if (!enabled) {
            onStatusChanged?.invoke(JSONObject().put("proxy_enabled", false).toString())
            onReadyChanged?.invoke(false)
            return
        }
        onStatusChanged?.invoke(JSONObject().put("proxy_enabled", true).put("loading", true).toString())
        // Cleared so the first result of this toggle always reports readiness, even when it equals
        // the last toggle's value.
        ready = null
        // A daemon thread, so a worker that is still probing does not keep the JVM alive.
        val executor = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "garmevan-engine").apply { isDaemon = true } }
        worker = executor
        executor.execute {
            val routes = try {
                val config = loadConfig()
                // Rules are set before the relay starts, so the first proxied request already sees
                // them.
                rules = toMap(config.getJSONObject("rules"))
                config.getJSONArray("routes")
            } catch (e: Exception) {
                fail("config: ${e.message}")
                return@execute
            }
            if (!relay.start()) {
                fail("relay: cannot listen on port $RELAY_PORT")
                return@execute
            }
            // Stopped while starting: the relay must not outlive shutdown().
            if (executor.isShutdown) relay.stop()
            else executor.scheduleWithFixedDelay({ probe(routes) }, 0, PROBE_INTERVAL_MS, TimeUnit.MILLISECONDS)
        }
    }

    fun shutdown() {
        // Set first, so reports already posted to the main thread are dropped once they run.
        shutDown = true
        stopProbing()
        relay.stop()
        onStatusChanged = null
        onReadyChanged = null
    }

    private fun stopProbing() {
        worker?.shutdownNow()
        worker = null
    }

    private fun loadConfig(): JSONObject {
        val store = SecureStore.open(context, STORE_NAME)
        // The stored copy wins. The asset is read and saved only when the key is absent, and
        // apply() writes it asynchronously.
        val text = store.getString(CONFIG_KEY, null)
            ?: context.assets.open("config.json").bufferedReader().use { it.readText() }
                .also { store.edit().putString(CONFIG_KEY, it).apply() }
        return JSONObject(text)
    }

    /**
     * JSONArray values become List<String>, and other values pass through as org.json gives them.
     * For example {"mode":"global","direct_cn":false} becomes mapOf("mode" to "global",
     * "direct_cn" to false).
     */
    private fun toMap(json: JSONObject): Map<String, Any> =
        json.keys().asSequence().associateWith { key ->
            when (val value = json.get(key)) {
                is JSONArray -> List(value.length()) { value.getString(it) }
                else -> value
            }
        }

    /** Connects to every route; the reachable one with the lowest latency becomes the upstream. */
    private fun probe(routes: JSONArray) {
        var best: JSONObject? = null
        // Any measured latency beats MAX_VALUE. Because the comparison is strict, a tie keeps the
        // earlier route.
        var bestMs = Long.MAX_VALUE
        for (i in 0 until routes.length()) {
            val route = routes.getJSONObject(i)
            // An unreachable route gives null and is skipped.
            val ms = latencyOf(route.getString("host"), route.getInt("port")) ?: continue
            if (ms < bestMs) {
                best = route
                bestMs = ms
            }
        }
        // For example, a JP route reached in 42 ms gives
        // {"proxy_enabled":true,"proxy_connected":true,"active_route":{...},"latency_ms":42}.
        val status = JSONObject().put("proxy_enabled", true).put("proxy_connected", best != null)
        if (best != null) {
            // When no route answers, the relay keeps its previous upstream.
            relay.updateUpstream(best.getString("host"), best.getInt("port"))
            status.put("active_route", best).put("latency_ms", bestMs)
        }
        report(status, best != null)
    }

    private fun latencyOf(host: String, port: Int): Long? {
        val start = System.nanoTime()
        return try {
            Socket().use { socket ->
                socketProtector?.invoke(socket)
                // Each unreachable route can cost up to 2 s, so with n of them one round can last
                // about 2n s. The next round starts 3 s after this one ends.
                socket.connect(InetSocketAddress(host, port), PROBE_TIMEOUT_MS)
            }
            TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * An error always reports readiness as false.
     */
    private fun fail(error: String) = report(JSONObject().put("proxy_enabled", true).put("error", error), false)

    /** Posts a worker result to the main thread; readiness goes out only when it changes. */
    private fun report(status: JSONObject, nowReady: Boolean) {
        main.post {
            if (shutDown || !isEnabled) return@post
            onStatusChanged?.invoke(status.toString())
            // For example, results false, false, true give readiness callbacks false and then
            // true.
            if (ready != nowReady) {
                ready = nowReady
                onReadyChanged?.invoke(nowReady)
            }
        }
    }

    companion object {
        private const val RELAY_PORT = 18888
        private const val STORE_NAME = "accelerator"
        private const val CONFIG_KEY = "config"
        private const val PROBE_INTERVAL_MS = 3_000L
        private const val PROBE_TIMEOUT_MS = 2_000
    }
}
