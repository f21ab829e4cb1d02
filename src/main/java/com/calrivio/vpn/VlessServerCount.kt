package com.calrivio.vpn

fun vlessServerCount(servers: List<Server>, profile: UserProfile?): Int {
    // A missing profile counts as "both". Only "openvpn" yields zero.
    val protocol = profile?.allowedProtocols ?: "both"
    return if (protocol == "openvpn") 0 else servers.count { it.vlessExists && it.isActive }
}
