/*
 * Stores the session's total byte count and its display string together.
 */
package com.calrivio.vpn

internal fun VpnViewModel.updateSessionTraffic(totalBytes: Long, formatted: String) {
    _sessionBytes.value = totalBytes
    _sessionTraffic.value = formatted
}
