package com.calrivio.vpn

import android.util.Log
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

internal fun VpnViewModel.handleVpnStatus(isConnected: Boolean) {
    // Read before the state below is overwritten.
    val isUserDisconnecting = _vpnState.value == VpnState.DISCONNECTING || lastExpiredError != null
    _isVpnRunning.value = isConnected
    _vpnState.value = if (isConnected) VpnState.CONNECTED else VpnState.DISCONNECTED

    // Only a disconnect triggers the cleanup below.
    if (!isConnected) {
        viewModelScope.launch {
            // First try to send a single heartbeat to check if user is still active
            if (!isUserDisconnecting) { // If not manually stopped
                // Failures are logged and swallowed, so sync, task stop and network update always
                // run.
                try {
                    sendSingleHeartbeat()
                } catch (e: Exception) {
                    Log.e(TAG, "[DISCONNECTED_CHECK] Heartbeat check failed: ${e.message}")
                }
            }

            syncTrafficWithServer()
            stopActiveTasks()
            updateNetworkInfo(vpnConnected = false)
        }
    }
}
