/*
 * Names three receipt states, declared as sent, delivered, then read.
 */
package com.calrivio.vpn

enum class MessageReceiptStatus {
    SENT,
    DELIVERED,
    READ
}
