/*
 * Switches the view model to the protocol that an allowed name maps to ("openvpn" becomes "ovpn")
 * only when that protocol is not already active; other names change nothing.
 */
package com.calrivio.vpn

import androidx.compose.runtime.State

internal fun applyAllowedProtocol(allowedProtocol: String, viewModel: VpnViewModel, activeProtocol: State<String>) {
    when {
        allowedProtocol == "openvpn" && activeProtocol.value != "ovpn" -> viewModel.setActiveProtocol("ovpn")
        allowedProtocol == "vless" && activeProtocol.value != "vless" -> viewModel.setActiveProtocol("vless")
    }
}
