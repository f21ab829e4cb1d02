/*
 * Two-valued mode with USER and GUEST, declared in that order.
 */
package com.calrivio.vpn

enum class ChatMode {
    USER,
    GUEST
}
