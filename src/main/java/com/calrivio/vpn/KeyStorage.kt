/*
 * Stores one private key string in an app-private SharedPreferences file named wireguard_keys and
 * reads it back.
 */
package com.calrivio.vpn

import android.content.Context
import android.content.SharedPreferences

class KeyStorage(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("wireguard_keys", Context.MODE_PRIVATE)

    fun savePrivateKey(key: String) {
        // apply() writes in the background, and each save overwrites the previous key.
        prefs.edit().putString("private_key", key).apply()
    }

    fun getPrivateKey(): String? {
        // Returns null if no key has been saved.
        return prefs.getString("private_key", null)
    }
}
