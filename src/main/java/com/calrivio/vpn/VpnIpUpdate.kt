package com.calrivio.vpn

internal fun updateVpnIp(
    model: VpnViewModel,
    cleanIp: String,
    serverIp: String,
    translated: String
) {
    // Falls back to serverIp whenever cleanIp is empty.
    model._vpnPublicIp.value = if (cleanIp.isNotEmpty()) cleanIp else serverIp
    // Keep the previous country when the lookup gave the "unknown" placeholder
    if (translated != "نامشخص") model._serverCountry.value = translated
}
