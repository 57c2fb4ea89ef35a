/*
 * Checks MainActivity alone: its idle screen, the notification permission request, and that
 * Connect starts the service only after VPN consent or when consent was given earlier.
 */
package com.garmevan.accelerator

import android.Manifest
import android.view.View

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val device = Device()
    private fun text(id: Int) = device.app.getString(id)

    @Test
    fun opensIdleAndAsksToPostNotifications() {
        assertEquals(device.screenOf(R.string.status_disconnected, R.string.status_idle_hint, R.string.action_connect), device.screenText())
        // The progress bar is hidden while idle.
        assertEquals(View.GONE, device.screen.get().findViewById<View>(R.id.progressBar).visibility)
        assertEquals(
            listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(device.screen.get()).lastRequestedPermission.requestedPermissions.toList(),
        )
    }

    @Test
    fun connectStartsTheServiceOnlyWithConsent() {
        device.tap()
        device.answerConsent(false)
        assertEquals(text(R.string.vpn_permission_denied), ShadowToast.getTextOfLatestToast())
        // A refused consent starts no service.
        assertNull(shadowOf(device.app).nextStartedService)

        device.tap()
        device.answerConsent(true)
        val started = shadowOf(device.app).nextStartedService
        assertEquals(AcceleratorVpnService.ACTION_CONNECT, started.action)
        assertEquals(AcceleratorVpnService::class.java.name, started.component!!.className)
        // Right after the start, before any status arrives, the screen shows connecting and offers
        // Disconnect.
        assertEquals(device.screenOf(R.string.status_connecting, R.string.status_connecting_hint, R.string.action_disconnect), device.screenText())

        // Consent given before: prepare() returns null and the service starts at once.
        ShadowVpnService.setPrepareResult(null)
        device.tap()
        assertEquals(AcceleratorVpnService.ACTION_CONNECT, shadowOf(device.app).nextStartedService.action)
    }
}
