/*
 * Counts active VLESS-capable servers, or zero when the profile permits only openvpn.
 */
package com.calrivio.vpn

fun vlessServerCount(servers: List<Server>, profile: UserProfile?): Int {
    // A null profile or protocol setting is treated as both.
    val allowed = profile?.allowedProtocols ?: "both"
    return if (allowed == "openvpn") 0 else servers.count { it.vlessExists && it.isActive }
}
