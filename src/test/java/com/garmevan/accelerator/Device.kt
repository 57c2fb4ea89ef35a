package com.garmevan.accelerator

import android.app.Activity
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.os.Looper
import android.view.View
import android.widget.TextView

import com.garmevan.accelerator.stubs.AndroidKeyStore
import com.garmevan.accelerator.stubs.ShadowVpnServiceBuilder

import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Plays the device's part around the app under Robolectric: shows MainActivity, answers the VPN
 * consent, runs the services the app starts and lists them as running, and delivers broadcasts.
 */
class Device {
    val app = RuntimeEnvironment.getApplication()
    var service: ServiceController<AcceleratorVpnService>? = null
    private var startId = 0

    init {
        AndroidKeyStore.install()
        ShadowVpnServiceBuilder.established.clear()
    }

    val screen = Robolectric.buildActivity(MainActivity::class.java).setup()

    fun tap() = screen.get().findViewById<View>(R.id.connectButton).performClick()

    fun answerConsent(granted: Boolean) {
        val request = shadowOf(screen.get()).nextStartedActivityForResult
        shadowOf(screen.get()).receiveResult(request.intent, if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    /** Delivers each service start the app asked for; a service that stopped itself is destroyed. */
    fun runServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val controller = service ?: Robolectric.buildService(AcceleratorVpnService::class.java, intent).create()
            service = controller
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        service?.let { if (shadowOf(it.get()).isStoppedBySelf) { it.destroy(); service = null } }
        val running = if (service == null) emptyList() else listOf(ActivityManager.RunningServiceInfo().apply {
            service = ComponentName(app, AcceleratorVpnService::class.java)
        })
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(running)
    }

    /** Lets the main looper and the services run until [done] holds or [millis] pass. */
    fun waitUntil(millis: Long = 10_000, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + millis
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            runServices()
            if (done()) return true
            if (System.currentTimeMillis() > deadline) return false
            Thread.sleep(50)
        }
    }

    /** Stops what the test left running, as the device would on leaving. */
    fun close() {
        service?.destroy()
        service = null
    }

    fun notification(): Notification? = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(42)

    fun notificationText() = notification()?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /** The last status the service broadcast. */
    fun status(): JSONObject? = shadowOf(app).broadcastIntents.lastOrNull { it.action == AcceleratorVpnService.ACTION_STATUS_UPDATE }
        ?.let { runCatching { JSONObject(it.getStringExtra(AcceleratorVpnService.EXTRA_STATUS_JSON)!!) }.getOrNull() }

    /** The notification text that the last status should settle on, once connected. */
    fun connectedDetail(): String? = status()?.takeIf { it.optBoolean("proxy_connected") }?.let {
        app.getString(R.string.status_connected_detail, it.getJSONObject("active_route").getString("region"), it.getInt("latency_ms"))
    }

    /** Status title, detail, latency (when shown) and button text, as the screen shows them. */
    fun screenText(): String = listOf(R.id.statusTitle, R.id.statusDetail, R.id.latencyText, R.id.connectButton)
        .map { screen.get().findViewById<TextView>(it) }
        .filter { it.visibility == View.VISIBLE }
        .joinToString(" | ") { it.text }

    /** What [screenText] gives when the screen shows these strings. */
    fun screenOf(vararg strings: Int) = strings.joinToString(" | ") { app.getString(it) }
}
