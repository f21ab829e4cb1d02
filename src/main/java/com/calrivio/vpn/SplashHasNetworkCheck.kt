package com.calrivio.vpn

import java.net.InetSocketAddress
import java.net.Socket

// Probes connectivity by opening a TCP connection to a public DNS server.
fun hasNetworkConnection(): Boolean {
    return try {
        val socket = Socket()
        // Waits at most 2000 ms; any failure, including a timeout, yields false.
        socket.connect(InetSocketAddress(System.getProperty("calrivio.probe.host", "8.8.8.8"), Integer.getInteger("calrivio.probe.port", 53)), 2000)
        socket.close()
        true
    } catch (e: Exception) {
        false
    }
}
