/*
 * Measures ping as the time for a TCP connect to port 443, with a two-second timeout, and sets -1
 * on any failure; the connect blocks the calling thread.
 */
package com.calrivio.vpn

import java.net.InetSocketAddress
import java.net.Socket

internal fun VpnViewModel.updatePing(host: String) {
    try {
        val startTime = System.currentTimeMillis()
        val socket = Socket()
        socket.connect(InetSocketAddress(host, 443), 2000)
        socket.close()
        val endTime = System.currentTimeMillis()
        _pingValue.value = (endTime - startTime).toInt()
    } catch (e: Exception) {
        _pingValue.value = -1
    }
}
