/*
 * Ends a session when authorization fails. It stops the VPN, marks the user logged out, clears
 * stored auth data and records the forced-logout reason and session-terminated flag. It then
 * broadcasts a DISCONNECTED status locally so any open screen can react.
 */
package com.calrivio.vpn

import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

class TokenExpiryHandler(private val service: HefaVpnService) {
    fun run(): Boolean {
        // 1. Force Disconnect
        service.stopVpnInternal(false)

        // 2. Clear Auth & Set Flags
        AppPreferences.setLoggedIn(service, false)
        AppPreferences.clearAuthData(service)
        AppPreferences.setForceLogoutReason(service, "unauthorized")
        AppPreferences.setSessionTerminated(service, true)

        // 3. Notify Activity
        val intent = Intent("com.calrivio.vpn.STATUS").apply {
            putExtra("status", "DISCONNECTED")
            putExtra("message", "نشست شما خاتمه یافت")
        }
        // LocalBroadcastManager returns true only if at least one receiver was registered for this
        // action.
        return LocalBroadcastManager.getInstance(service).sendBroadcast(intent)
    }
}
