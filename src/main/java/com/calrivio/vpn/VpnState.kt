/*
 * Enumerates nine connection states, from idle through checking, connecting and retrying to
 * failed, disconnected or error.
 */
package com.calrivio.vpn

enum class VpnState {
    IDLE,
    CHECKING_NETWORK,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    RETRYING,
    FAILED,
    DISCONNECTED,
    ERROR
}
