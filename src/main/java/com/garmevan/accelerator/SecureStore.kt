/*
 * Opens a named SharedPreferences file whose keys and values are encrypted with a master key kept
 * in the Android Keystore.
 */
package com.garmevan.accelerator

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** Opens encrypted SharedPreferences for credentials and config at rest. */
object SecureStore {
    fun open(context: Context, name: String): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        // Key names use deterministic AES-256-SIV so lookups by name still match, while values use
        // AES-256-GCM.
        return EncryptedSharedPreferences.create(
            context,
            name,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }
}
