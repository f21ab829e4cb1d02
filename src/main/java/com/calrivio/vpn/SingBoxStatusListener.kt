/*
 * Forwards SingBoxController status callbacks to the VPN service by relaying each one through the
 * service's coroutine scope.
 */
package com.calrivio.vpn

import dev.brarovo.v2ray.SingBoxController

import kotlinx.coroutines.launch

class SingBoxStatusListener(private val service: HefaVpnService) : SingBoxController.SingBoxListener {
    override fun onStatusUpdate(status: String, message: String) {
        // The callback returns without waiting for updateStatus to finish.
        service.serviceScope.launch {
            service.updateStatus(status, message)
        }
    }
}
