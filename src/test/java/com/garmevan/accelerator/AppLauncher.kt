package com.garmevan.accelerator

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start command (see README): runs the app under Robolectric, its host here, and plays the
 * device's part. `mvn test` alone does not run it: its name is not a test's.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    private val device = Device()

    @After
    fun close() = device.close()

    private fun show(step: String) =
        println("[app] $step\n[app]   screen: ${device.screenText()}\n[app]   notification: ${device.notificationText() ?: "none"}")

    @Test
    fun launch() {
        val seconds = System.getProperty("launch.seconds", "10").toLong()
        show("MainActivity opened")
        device.tap()
        println("[app] tapped Connect; VPN consent asked: ${shadowOf(device.screen.get()).peekNextStartedActivityForResult() != null}")
        device.answerConsent(true)
        device.runServices()
        show("consent granted; service started: ${device.service != null}")
        val connected = device.waitUntil(20_000) { device.notificationText() == device.connectedDetail() }
        show(if (connected) "connected" else "not connected after 20 s")
        println("[app] proxy on 127.0.0.1:18888 for $seconds s")
        device.waitUntil(seconds * 1000) { false }
        show("after $seconds s")
        device.tap()
        device.waitUntil(2_000) { device.service == null }
        show("tapped Disconnect; service stopped: ${device.service == null}")
    }
}
