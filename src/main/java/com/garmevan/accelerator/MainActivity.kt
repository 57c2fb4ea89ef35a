/*
 * Shows the accelerator's connect screen: one button toggles the VPN service, and status JSON
 * broadcast by the service drives the title, detail, progress and latency views. Connecting first
 * calls VpnService.prepare, and when the system needs user consent, pendingConnect holds the
 * request until the result callback starts the service. Running state is not stored locally; it is
 * read from the system's running-service list on each click and on resume. The status receiver is
 * registered only between onResume and onPause, so broadcasts sent while the screen is hidden are
 * missed, and resume re-derives the button state instead.
 */
package com.garmevan.accelerator

import android.Manifest
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.garmevan.accelerator.databinding.ActivityMainBinding

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * True only while a consent dialog launched by requestConnect is outstanding; the result
     * callback clears it whatever the outcome.
     */
    private var pendingConnect = false

    /**
     * Launchers are registered as property initializers, before the activity starts, as
     * registerForActivityResult requires.
     */
    private val vpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == RESULT_OK && pendingConnect) {
            startVpnService()
        } else if (pendingConnect) {
            Toast.makeText(this, R.string.vpn_permission_denied, Toast.LENGTH_SHORT).show()
        }
        pendingConnect = false
    }

    /**
     * The result is ignored; connecting does not depend on whether notifications were allowed.
     */
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }

    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Broadcasts without the status extra are dropped.
            val json = intent?.getStringExtra(AcceleratorVpnService.EXTRA_STATUS_JSON) ?: return
            renderStatus(json)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // POST_NOTIFICATIONS is a runtime permission only from API 33, and it is requested on
        // every create while not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        binding.connectButton.setOnClickListener {
            if (isServiceRunning()) {
                stopVpnService()
            } else {
                requestConnect()
            }
        }

        renderIdle()
    }

    override fun onResume() {
        super.onResume()
        updateButtonState()
        val filter = IntentFilter(AcceleratorVpnService.ACTION_STATUS_UPDATE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED, available from API 33, stops other apps from delivering this
            // action; the service's broadcast is package-scoped anyway.
            registerReceiver(statusReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(statusReceiver, filter)
        }
    }

    override fun onPause() {
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws, so the two must stay symmetric.
        unregisterReceiver(statusReceiver)
        super.onPause()
    }

    private fun requestConnect() {
        // prepare returns null when the app already holds VPN consent, in which case the service
        // starts at once.
        val intent = VpnService.prepare(this)
        if (intent != null) {
            pendingConnect = true
            vpnPermission.launch(intent)
        } else {
            startVpnService()
        }
    }

    private fun startVpnService() {
        val intent = Intent(this, AcceleratorVpnService::class.java)
            .setAction(AcceleratorVpnService.ACTION_CONNECT)
        // A service started this way must call startForeground soon; the service's connect() does
        // so first.
        ContextCompat.startForegroundService(this, intent)
        // The UI switches to connecting right away, before any status broadcast arrives.
        binding.connectButton.text = getString(R.string.action_disconnect)
        binding.statusTitle.text = getString(R.string.status_connecting)
        binding.statusDetail.text = getString(R.string.status_connecting_hint)
        binding.progressBar.visibility = View.VISIBLE
    }

    private fun stopVpnService() {
        val intent = Intent(this, AcceleratorVpnService::class.java)
            .setAction(AcceleratorVpnService.ACTION_DISCONNECT)
        // Plain startService is enough here because it only delivers the disconnect action to a
        // service that is already running.
        startService(intent)
        renderIdle()
    }

    /**
     * getRunningServices is deprecated, but from API 26 it still reports the caller's own
     * services, and that is all this check needs.
     */
    @Suppress("DEPRECATION")
    private fun isServiceRunning(): Boolean {
        val mgr = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        return mgr.getRunningServices(Int.MAX_VALUE).any {
            it.service.className == AcceleratorVpnService::class.java.name
        }
    }

    private fun updateButtonState() {
        if (isServiceRunning()) {
            binding.connectButton.text = getString(R.string.action_disconnect)
        } else {
            renderIdle()
        }
    }

    private fun renderIdle() {
        binding.connectButton.text = getString(R.string.action_connect)
        binding.statusTitle.text = getString(R.string.status_disconnected)
        binding.statusDetail.text = getString(R.string.status_idle_hint)
        binding.progressBar.visibility = View.GONE
        binding.latencyText.visibility = View.GONE
    }

    /**
     * Mirrors the service's parseStatusText branch order, but here latency has its own view.
     * Example: {"proxy_enabled":true} with no connection shows the error title with
     * status_unreachable; malformed JSON falls back to idle.
     */
    private fun renderStatus(json: String) {
        try {
            val root = JSONObject(json)
            when {
                root.optBoolean("loading", false) -> {
                    binding.statusTitle.text = getString(R.string.status_connecting)
                    binding.statusDetail.text = getString(R.string.status_connecting_hint)
                    binding.progressBar.visibility = View.VISIBLE
                }
                root.has("error") -> {
                    binding.statusTitle.text = getString(R.string.status_error_title)
                    binding.statusDetail.text = root.optString("error")
                    binding.progressBar.visibility = View.GONE
                }
                root.optBoolean("proxy_connected", false) -> {
                    // A missing or blank region, such as " ", is shown as "—".
                    val region = root.optJSONObject("active_route")?.optString("region", "")
                        ?.takeIf { it.isNotBlank() } ?: "—"
                    val latency = root.optInt("latency_ms", -1)
                    binding.statusTitle.text = getString(R.string.status_connected)
                    binding.statusDetail.text = getString(R.string.status_connected_region, region)
                    binding.progressBar.visibility = View.GONE
                    if (latency >= 0) {
                        binding.latencyText.visibility = View.VISIBLE
                        binding.latencyText.text = getString(R.string.latency_format, latency)
                    } else {
                        binding.latencyText.visibility = View.GONE
                    }
                }
                root.optBoolean("proxy_enabled", false) -> {
                    binding.statusTitle.text = getString(R.string.status_error_title)
                    binding.statusDetail.text = root.optString("error", getString(R.string.status_unreachable))
                    binding.progressBar.visibility = View.GONE
                    binding.latencyText.visibility = View.GONE
                }
                else -> renderIdle()
            }
        } catch (_: Exception) {
            renderIdle()
        }
    }
}
