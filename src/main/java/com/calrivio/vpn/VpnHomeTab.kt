/*
 * Lists the three tabs a home view can show: servers, connect and settings.
 */
package com.calrivio.vpn

enum class VpnHomeTab {
    SERVERS,
    CONNECT,
    SETTINGS
}
