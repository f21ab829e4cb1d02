/*
 * Sealed status type: Idle and Loading are singletons, while Success and Error each carry a
 * message.
 */
package com.calrivio.vpn

sealed class ChangePasswordStatus {
    object Idle : ChangePasswordStatus()
    object Loading : ChangePasswordStatus()
    data class Success(val message: String) : ChangePasswordStatus()
    data class Error(val message: String) : ChangePasswordStatus()
}
