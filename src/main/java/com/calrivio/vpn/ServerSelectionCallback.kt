/*
 * Builds a callback that records the server as both the current and the user-chosen selection,
 * then switches to the connect tab.
 */
package com.calrivio.vpn

import androidx.compose.runtime.MutableState

internal fun onServerSelected(
    server: Server,
    selectedServer: MutableState<Server?>,
    userSelectedServer: MutableState<Server?>,
    selectedTab: MutableState<VpnHomeTab>
): () -> Unit = {
    selectedServer.value = server
    userSelectedServer.value = server
    selectedTab.value = VpnHomeTab.CONNECT
}
