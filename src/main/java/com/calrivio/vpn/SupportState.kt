/*
 * Sealed states for fetching ticket messages: idle, loading, success with messages and an optional
 * user name, or an error.
 */
package com.calrivio.vpn

sealed class SupportState {
    object Idle : SupportState()
    object Loading : SupportState()
    data class Success(val messages: List<TicketMessage>, val userName: String? = null) : SupportState()
    data class Error(val message: String) : SupportState()
}
