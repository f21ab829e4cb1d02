/*
 * Narrows a server list to active servers that offer the requested protocol, and returns none when
 * the profile disallows that protocol.
 */
package com.calrivio.vpn

internal fun VpnViewModel.filterServers(
        servers: List<Server>,
        profile: UserProfile?,
        protocol: String
    ): List<Server> {
        // Filter by allowed protocols
        val allowed = profile?.allowedProtocols ?: "both"
        // A null profile or an unknown value counts as "both"; for example, "openvpn" with
        // protocol "vless" gives an empty list.
        return servers.filter { server ->
            when (allowed) {
                "openvpn" -> protocol == "ovpn"
                "vless" -> protocol == "vless"
                "both" -> true
                else -> true
            }
            && if (protocol == "vless") server.vlessExists && server.isActive
            else server.ovpnExists && server.isActive
        }
    }
