/*
 * Sends a looked-up IP and translated country to the VPN server fields when isVpn is true,
 * otherwise to the operator fields.
 */
package com.calrivio.vpn

internal fun updateIpAndCountry(
    model: VpnViewModel,
    isVpn: Boolean,
    ip: String,
    translated: String
) {
    if (isVpn) {
        model._vpnPublicIp.value = ip
        model._serverCountry.value = translated
    } else {
        model._operatorIp.value = ip
        model._operatorCountry.value = translated
    }
}
