/*
 * Starts a coroutine that checks for a saved token and then for internet access, reporting each
 * failure through handleError, and only then hands off to fetchConfigAndConnect to get a fresh
 * config and connect.
 */
package com.calrivio.vpn

import android.content.Context
import android.util.Log
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun VpnViewModel.prepareAndConnect(
    server: Server,
    protocol: String,
    context: Context,
    mainActivity: MainActivity,
    user: String,
    pass: String
) {
    viewModelScope.launch {
        Log.d("VPN_CONFIG", "Request config server id: ${server.id}, protocol: $protocol")

        val token = AppPreferences.getToken(getApplication())
        // An empty stored token ends the attempt before any network work is done.
        if (token.isEmpty()) {
            Log.e("VPN_CONFIG", "VPN failed: No Token")
            handleError("🔴 لطفا دوباره وارد حساب خود شوید")
            return@launch
        }

        // checking internet access
        _vpnState.value = VpnState.CHECKING_NETWORK
        _statusMessage.value = "🟠 بررسی اتصال اینترنت..."
        // State is set to CHECKING_NETWORK first, so the UI shows progress while this call
        // suspends.
        val hasInternet = checkInternetAccess()
        if (!hasInternet) {
            Log.e("VPN_CONFIG", "VPN failed: No Internet")
            handleError("🔴 اینترنت در دسترس نیست")
            return@launch
        }

        // Fetch fresh config from server
        Log.d("VPN_CONFIG", "Fetching latest config from server...")
        fetchConfigAndConnect(context, mainActivity, server, user, pass, protocol)
    }
}
