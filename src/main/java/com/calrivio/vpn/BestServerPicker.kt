package com.calrivio.vpn

internal class BestServerPicker {

    suspend operator fun invoke(
        list: List<Server>,
        pings: Map<Int, Int>,
        protocol: String?,
        profile: UserProfile?
    ): Server? {
        // A null profile, or one with no allowedProtocols value, allows both protocols.
        val allowed = profile?.allowedProtocols ?: "both"
        val filtered = list.filter {
            when (allowed) {
                "vless" -> protocol == "vless"
                "openvpn" -> protocol == "ovpn"
                else -> true
            } && it.isActive && (if (protocol == "vless") it.vlessExists else it.ovpnExists)
        }.ifEmpty { return null }
        // A server without a ping entry, or unreachable (-1), ranks as Int.MAX_VALUE, so any measured
        // server beats it.
        return filtered.minByOrNull { pings[it.id]?.takeIf { p -> p >= 0 } ?: Int.MAX_VALUE }
    }
}
