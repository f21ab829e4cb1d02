/*
 * Works like SingBoxStatusListener for V2rayController, passing each status callback to the
 * service's updateStatus.
 */
package com.calrivio.vpn

import dev.brarovo.v2ray.V2rayController

import kotlinx.coroutines.launch

// Listener for Xray status updates
    class XrayStatusListener(private val service: HefaVpnService) : V2rayController.V2rayListener {
        override fun onStatusUpdate(status: String, message: String) {
            // updateStatus is launched on serviceScope rather than called directly, so the
            // callback returns immediately.
            service.serviceScope.launch {
                service.updateStatus(status, message)
            }
        }
    }
