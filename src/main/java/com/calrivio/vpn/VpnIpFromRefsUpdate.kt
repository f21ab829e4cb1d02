package com.calrivio.vpn

import kotlin.jvm.internal.Ref

internal fun updateVpnIpFromRefs(
    model: VpnViewModel,
    cleanIp: String,
    serverIp: Ref.ObjectRef<String>,
    translated: Ref.ObjectRef<String>
) {
    // An empty cleanIp falls back to the address held in serverIp.
    model._vpnPublicIp.value = if (cleanIp.isNotEmpty()) cleanIp else serverIp.element
    // Keep the previous country when the lookup gave the "unknown" placeholder
    if (translated.element != "نامشخص") model._serverCountry.value = translated.element
}
