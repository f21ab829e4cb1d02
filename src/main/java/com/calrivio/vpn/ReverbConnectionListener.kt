/*
 * Logs Pusher connection events for the Reverb link under the SupportVM tag: state changes at
 * debug level, errors with their exception at error level.
 */
package com.calrivio.vpn

import android.util.Log
import com.pusher.client.connection.ConnectionEventListener
import com.pusher.client.connection.ConnectionStateChange

class ReverbConnectionListener : ConnectionEventListener {
    override fun onConnectionStateChange(change: ConnectionStateChange) {
        Log.d("SupportVM", "Reverb State: ${change.currentState}")
    }

    override fun onError(message: String?, code: String?, e: Exception?) {
        Log.e("SupportVM", "Reverb Error: $message", e)
    }
}
