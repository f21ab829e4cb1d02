/*
 * Three states for an authentication attempt: idle, succeeded, or failed.
 */
package com.calrivio.vpn

enum class AuthStatus {
    IDLE, SUCCESS, ERROR
}
