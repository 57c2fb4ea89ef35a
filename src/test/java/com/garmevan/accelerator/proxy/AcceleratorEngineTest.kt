/*
 * Runs AcceleratorEngine and SecureStore against the in-memory key store. It checks that stored
 * values are unreadable in the raw preferences, and that a broken config or a busy relay port ends
 * in an error status with readiness false.
 */
package com.garmevan.accelerator.proxy

import android.content.Context
import android.os.Looper

import com.garmevan.accelerator.SecureStore
import com.garmevan.accelerator.stubs.AndroidKeyStore

import java.net.ServerSocket

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AcceleratorEngineTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * SecureStore needs the key store provider before its first open().
     */
    @Before
    fun installKeyStore() = AndroidKeyStore.install()

    @Test
    fun secureStoreKeepsValuesEncrypted() {
        SecureStore.open(context, "accelerator").edit().putString("config", "secret-value").commit()
        assertEquals("secret-value", SecureStore.open(context, "accelerator").getString("config", null))
        // Reads the underlying preferences file without decryption.
        val raw = context.getSharedPreferences("accelerator", Context.MODE_PRIVATE).all.toString()
        assertFalse(raw, raw.contains("secret-value") || raw.contains("config="))
    }

    /** The first status that carries an error, and the readiness reported with it. */
    private fun errorOf(engine: AcceleratorEngine): Pair<String, Boolean?> {
        var error: String? = null
        var ready: Boolean? = null
        // Records only statuses whose "error" field is non-empty.
        engine.onStatusChanged = { json -> JSONObject(json).optString("error").ifEmpty { null }?.let { error = it } }
        engine.onReadyChanged = { ready = it }
        engine.toggle(true)
        val deadline = System.currentTimeMillis() + 10_000
        // report() posts to the main looper, so the looper must be idled for the callbacks to run.
        while (error == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        engine.shutdown()
        // Throws when no error arrives within 10 s.
        return error!! to ready
    }

    @Test
    fun unreadableConfigOrBusyPortGivesErrorStatus() {
        SecureStore.open(context, "accelerator").edit().putString("config", "{not json").commit()
        val (configError, configReady) = errorOf(AcceleratorEngine(context))
        assertTrue(configError, configError.startsWith("config:"))
        // Readiness starts as null, so the first failure reports false.
        assertEquals(false, configReady)

        // Removing the key makes the engine read and store the bundled config, so only the port
        // can fail.
        SecureStore.open(context, "accelerator").edit().remove("config").commit()
        // Holding 18888 makes relay.start() return false.
        ServerSocket(18888).use {
            val (relayError, relayReady) = errorOf(AcceleratorEngine(context))
            assertTrue(relayError, relayError.startsWith("relay:"))
            assertEquals(false, relayReady)
        }
    }
}
