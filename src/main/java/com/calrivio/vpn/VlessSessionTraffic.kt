/*
 * Does the same update as updateSessionTraffic, fed from the VLESS byte count.
 */
package com.calrivio.vpn

internal fun VpnViewModel.updateVlessSessionTraffic(totalVlessBytes: Long, formatted: String) {
    _sessionBytes.value = totalVlessBytes
    _sessionTraffic.value = formatted
}
