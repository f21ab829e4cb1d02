package com.calrivio.vpn

internal fun countOvpnServers(list: List<Server>, profile: UserProfile?): Int {
    val protocolRaw = profile?.allowedProtocols ?: "both"
    // A null profile counts as "both"; only the exact value "vless" gives zero.
    return if (protocolRaw == "vless") {
        0
    } else {
        list.count { it.ovpnExists && it.isActive }
    }
}
