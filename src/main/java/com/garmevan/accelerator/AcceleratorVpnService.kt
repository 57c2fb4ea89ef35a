/*
 * Runs as a foreground VPN service that starts an AcceleratorEngine on the connect action, and
 * brings up the VPN interface only after the engine reports ready. The VPN adds no routes, only an
 * address and an HTTP proxy setting that points apps at a loopback port. Engine status JSON comes
 * in through onStatusChanged, becomes notification text, and is rebroadcast to this package with
 * the raw JSON attached. Disconnect, system revocation and destruction all go through one teardown
 * path that closes the interface, shuts down the engine and stops the service.
 */
package com.garmevan.accelerator

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.ProxyInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log

import androidx.core.app.NotificationCompat

import com.garmevan.accelerator.proxy.AcceleratorEngine

import org.json.JSONObject

/**
 * VPN + local HTTP proxy: starts the accelerator engine and, once it is ready,
 * establishes a VPN whose HTTP proxy points at 127.0.0.1:18888.
 */
class AcceleratorVpnService : VpnService() {

    /**
     * Set by connect() and cleared by disconnect(); the engine callbacks capture the local mgr
     * rather than reading this field.
     */
    private var engine: AcceleratorEngine? = null
    /**
     * Null means no VPN is up; establishVpn checks it so repeated ready signals never open a
     * second interface.
     */
    private var vpnInterface: ParcelFileDescriptor? = null

    /**
     * A null intent or an unknown action does nothing; START_STICKY asks the system to recreate
     * the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> connect()
            ACTION_DISCONNECT -> disconnect()
        }
        return START_STICKY
    }

    override fun onDestroy() {
        disconnect()
        super.onDestroy()
    }

    override fun onRevoke() {
        disconnect()
        super.onRevoke()
    }

    private fun connect() {
        // Comes before any engine work because the activity starts this service with
        // startForegroundService, which requires prompt foreground promotion.
        startForeground(NOTIFICATION_ID, buildNotification(getString(R.string.status_connecting)))

        val mgr = AcceleratorEngine(this)
        engine = mgr
        // Runs on every engine status change; setPackage limits the broadcast to this app's own
        // receivers, such as MainActivity.
        mgr.onStatusChanged = { json ->
            val text = parseStatusText(json)
            updateNotification(text)
            val intent = Intent(ACTION_STATUS_UPDATE).putExtra(EXTRA_STATUS_JSON, json)
            sendBroadcast(intent.setPackage(packageName))
        }
        // Passing engine sockets to protect keeps them outside the VPN, so the engine's own
        // upstream traffic does not loop back through the tunnel.
        mgr.socketProtector = { socket -> protect(socket) }
        // If readiness drops while the engine is still enabled, the interface is closed and the
        // notification returns to connecting, so the next ready=true can establish it again.
        mgr.onReadyChanged = { ready ->
            if (ready) {
                establishVpn()
                updateNotification(getString(R.string.status_connected))
            } else if (mgr.isEnabled) {
                tearDownVpn()
                updateNotification(getString(R.string.status_connecting))
            }
        }
        mgr.toggle(true)
    }

    /**
     * Closes the VPN before shutting down the engine; it can run more than once (action, revoke,
     * destroy), and the null checks make later calls no-ops for both fields.
     */
    private fun disconnect() {
        tearDownVpn()
        engine?.shutdown()
        engine = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun establishVpn() {
        if (vpnInterface != null) return
        try {
            val builder = Builder()
                .setSession(getString(R.string.app_name))
                .setMtu(1500)
                .addAddress("10.8.0.2", 32)

            // Route apps through the local HTTP proxy.
            builder.setHttpProxy(
                ProxyInfo.buildDirectProxy(
                    "127.0.0.1",
                    18888,
                ),
            )

            // establish() returns null when the app lacks VPN consent, leaving vpnInterface null.
            vpnInterface = builder.establish()
        } catch (e: Exception) {
            Log.e(TAG, "VPN establish failed", e)
        }
    }

    private fun tearDownVpn() {
        try {
            // Close errors are ignored, and the field is cleared either way so a later
            // establishVpn is not blocked.
            vpnInterface?.close()
        } catch (_: Exception) {
        }
        vpnInterface = null
    }

    /**
     * Branch order decides precedence: loading beats error, error beats connected. Example:
     * {"proxy_connected":true,"active_route":{"region":"SG"},"latency_ms":35} yields
     * status_connected_detail with "SG" and 35; without latency_ms it yields
     * status_connected_region. Unparseable JSON yields disconnected.
     */
    private fun parseStatusText(json: String): String {
        return try {
            val root = JSONObject(json)
            when {
                root.optBoolean("loading", false) -> getString(R.string.status_connecting)
                root.has("error") -> getString(
                    R.string.status_error,
                    root.optString("error"),
                )
                root.optBoolean("proxy_connected", false) -> {
                    // Falls back to "HK" both when active_route is absent and when it has no
                    // region key.
                    val region = root.optJSONObject("active_route")?.optString("region", "HK")
                        ?: "HK"
                    val latency = root.optInt("latency_ms", -1)
                    if (latency >= 0) {
                        getString(R.string.status_connected_detail, region, latency)
                    } else {
                        getString(R.string.status_connected_region, region)
                    }
                }
                root.optBoolean("proxy_enabled", false) -> getString(R.string.status_connecting)
                else -> getString(R.string.status_disconnected)
            }
        } catch (_: Exception) {
            getString(R.string.status_disconnected)
        }
    }

    /**
     * Rebuilds the whole notification on each call; request codes 0 and 1 keep the open-app and
     * disconnect PendingIntents distinct.
     */
    private fun buildNotification(text: String) =
        run {
            // The channel must exist before a notification is posted on it.
            ensureChannel()
            val openApp = PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val stopIntent = PendingIntent.getService(
                this,
                1,
                Intent(this, AcceleratorVpnService::class.java).setAction(ACTION_DISCONNECT),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_vpn)
                .setContentIntent(openApp)
                .addAction(0, getString(R.string.action_disconnect), stopIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build()
        }

    private fun updateNotification(text: String) {
        val nm = getSystemService(NotificationManager::class.java)
        nm.notify(NOTIFICATION_ID, buildNotification(text))
    }

    /**
     * Creating a channel whose ID already exists creates no duplicate, so calling this on every
     * build is harmless.
     */
    private fun ensureChannel() {
        val nm = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.notification_channel),
            NotificationManager.IMPORTANCE_LOW,
        )
        nm.createNotificationChannel(channel)
    }

    /**
     * Action and extra names are shared with MainActivity, which sends the actions and listens for
     * the status broadcast.
     */
    companion object {
        const val ACTION_CONNECT = "com.garmevan.accelerator.CONNECT"
        const val ACTION_DISCONNECT = "com.garmevan.accelerator.DISCONNECT"
        const val ACTION_STATUS_UPDATE = "com.garmevan.accelerator.STATUS"
        const val EXTRA_STATUS_JSON = "status_json"

        private const val TAG = "AcceleratorVpn"
        private const val CHANNEL_ID = "jianyuan_accel_vpn"
        private const val NOTIFICATION_ID = 42
    }
}
