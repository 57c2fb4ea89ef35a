/*
 * Drives the whole app through Device: it taps Connect, answers consent, runs the service, and
 * then checks the screen, the notification, the last status broadcast, the relay on port 18888 and
 * the VPN recorded by ShadowVpnServiceBuilder.
 */
package com.garmevan.accelerator

import com.android.internal.net.VpnConfig
import com.garmevan.accelerator.proxy.AcceleratorEngine
import com.garmevan.accelerator.stubs.ShadowVpnServiceBuilder

import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

/** Needs the relay stand-in (tinyproxy, stubs/tinyproxy.conf) on 127.0.0.1:8888. */
@RunWith(RobolectricTestRunner::class)
class AcceleratorVpnServiceTest {
    /**
     * A new Device per test, so each test starts with a fresh screen and an empty list of
     * established VPNs.
     */
    private val device = Device()
    private fun text(id: Int, vararg args: Any) = device.app.getString(id, *args)
    /**
     * True only while something accepts connections on the relay port.
     */
    private fun relayListening() = runCatching { Socket("127.0.0.1", 18888).close() }.isSuccess

    @After
    fun close() = device.close()

    /**
     * With prepare() returning null, no consent dialog is shown, and the tap starts the service
     * directly.
     */
    private fun connect() {
        ShadowVpnService.setPrepareResult(null)
        device.tap()
        device.runServices()
    }

    @Test
    fun connectEndsConnectedOnScreenAndNotification() {
        device.tap()
        device.answerConsent(true)
        device.runServices()
        // The service must have gone foreground before any status arrives.
        assertNotNull(shadowOf(device.service!!.get()).lastForegroundNotification)
        assertTrue(device.waitUntil { device.notificationText() == device.connectedDetail() })

        val status = device.status()!!
        // No config was seeded here, so the route comes from the config the app ships with; HK is
        // expected to win.
        assertEquals("HK", status.getJSONObject("active_route").getString("region"))
        val latency = text(R.string.latency_format, status.getInt("latency_ms"))
        // Shows title, region, latency and button, in the order that screenText lists them.
        assertEquals(text(R.string.status_connected) + " | " + text(R.string.status_connected_region, "HK") + " | $latency | " + text(R.string.action_disconnect), device.screenText())
        assertTrue(relayListening())
        // mConfig of the only built VPN must send traffic through the local relay.
        val vpn = ReflectionHelpers.getField<VpnConfig>(ShadowVpnServiceBuilder.established.single(), "mConfig")
        assertEquals("127.0.0.1:18888", "${vpn.proxyInfo.host}:${vpn.proxyInfo.port}")
    }

    @Test
    fun rendersEachStatusOnScreenAndNotification() {
        connect()
        assertTrue(device.waitUntil { relayListening() })
        val engine = ReflectionHelpers.getField<AcceleratorEngine>(device.service!!.get(), "engine")
        // Disables the engine so its own probes can no longer post statuses over the ones injected
        // below.
        engine.toggle(false)
        val idle = device.screenOf(R.string.status_disconnected, R.string.status_idle_hint)
        val cases = listOf(
            Triple("""{"loading":true}""", device.screenOf(R.string.status_connecting, R.string.status_connecting_hint), text(R.string.status_connecting)),
            Triple("""{"proxy_enabled":true,"error":"boom"}""", text(R.string.status_error_title) + " | boom", text(R.string.status_error, "boom")),
            Triple(
                """{"proxy_connected":true,"active_route":{"region":"JP"},"latency_ms":42}""",
                text(R.string.status_connected) + " | " + text(R.string.status_connected_region, "JP") + " | " + text(R.string.latency_format, 42),
                text(R.string.status_connected_detail, "JP", 42),
            ),
            Triple("""{"proxy_connected":true}""", text(R.string.status_connected) + " | " + text(R.string.status_connected_region, "—"), text(R.string.status_connected_region, "HK")),
            Triple("""{"proxy_enabled":true,"proxy_connected":false}""", device.screenOf(R.string.status_error_title, R.string.status_unreachable), text(R.string.status_connecting)),
            Triple("""{"proxy_enabled":false}""", idle, text(R.string.status_disconnected)),
            Triple("not json", idle, text(R.string.status_disconnected)),
        )
        for ((json, shown, notified) in cases) {
            // Calls the service's callback directly, bypassing the engine, so any JSON string can
            // be fed in.
            engine.onStatusChanged!!(json)
            // Always true, so this only runs the main looper and the services once.
            device.waitUntil { true }
            // Drops the button text, which the cases leave out.
            assertEquals(json, shown, device.screenText().substringBeforeLast(" | "))
            assertEquals(json, notified, device.notificationText())
        }
    }

    @Test
    fun readinessFollowsTheRouteAndRebuildsTheVpnOnce() {
        // Gets a free port and releases it. listen() rebinds it with reuseAddress, so the route
        // can be made reachable and then unreachable.
        val port = ServerSocket(0).use { it.localPort }
        fun listen() = ServerSocket().apply {
            reuseAddress = true
            bind(InetSocketAddress("127.0.0.1", port))
        }
        // Seeds the stored config before connecting, so the engine loads this one JP route instead
        // of the bundled asset; commit() writes synchronously.
        SecureStore.open(device.app, "accelerator").edit().putString(
            "config",
            """{"routes":[{"region":"JP","host":"127.0.0.1","port":$port}],"rules":{"mode":"global","direct_cn":false}}""",
        ).commit()
        val unreachable = device.screenOf(R.string.status_error_title, R.string.status_unreachable, R.string.action_disconnect)
        connect()
        // Waits for the first probe, which fails while nothing listens.
        assertTrue(device.waitUntil { device.status()?.has("proxy_connected") == true })
        assertEquals(unreachable, device.screenText())
        // While no route answers, no VPN is built.
        assertEquals(0, ShadowVpnServiceBuilder.established.size)
        // The detail comes with the probe after the one that made the engine ready.
        listen().use { assertTrue(device.waitUntil { device.notificationText() == device.connectedDetail() }) }
        // Once the listener closes, the next failed probe puts the notification back to connecting
        // while the screen shows unreachable.
        assertTrue(device.waitUntil { device.notificationText() == text(R.string.status_connecting) })
        assertEquals(unreachable, device.screenText())
        listen().use { assertTrue(device.waitUntil { device.notificationText() == device.connectedDetail() }) }
        // One VPN for each time the route became reachable.
        assertEquals(2, ShadowVpnServiceBuilder.established.size)
    }

    @Test
    fun disconnectShutsEverythingDownFromEachTrigger() {
        val triggers = listOf<Pair<String, () -> Unit>>(
            "button" to { device.tap() },
            "notification action" to { device.notification()!!.actions[0].actionIntent.send() },
            "revoke" to { device.service!!.get().onRevoke() },
            "destroy" to { device.service!!.destroy().also { device.service = null } },
        )
        for ((name, trigger) in triggers) {
            // Clears the previous round's broadcasts, so status() cannot satisfy the wait with an
            // old connected status.
            shadowOf(device.app).clearBroadcastIntents()
            connect()
            assertTrue(name, device.waitUntil { device.status()?.optBoolean("proxy_connected") == true && relayListening() })
            val service = shadowOf(device.service!!.get())
            trigger()
            // Lets Device run the services until the stopped one has been destroyed.
            device.waitUntil { device.service == null }
            assertTrue(name, service.isStoppedBySelf && service.isForegroundStopped && service.notificationShouldRemoved)
            // The relay is stopped asynchronously, so this allows up to 2 s for the port to close.
            assertTrue(name, device.waitUntil(2_000) { !relayListening() })
            // Pausing and resuming makes the screen redraw from the current state.
            device.screen.pause().resume()
            assertEquals(name, device.screenOf(R.string.status_disconnected, R.string.status_idle_hint, R.string.action_connect), device.screenText())
        }
    }
}
