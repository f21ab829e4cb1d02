/*
 * Counts active servers with ovpnExists; returns 0 when allowedProtocols is vless, and a null
 * profile counts as both.
 */
package com.calrivio.vpn

internal fun countOvpnServers(list: List<Server>, profile: UserProfile?): Int {
    val allowed = profile?.allowedProtocols ?: "both"
    return if (allowed == "vless") {
        0
    } else {
        list.count { it.ovpnExists && it.isActive }
    }
}
