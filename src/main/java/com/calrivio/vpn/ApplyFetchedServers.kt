package com.calrivio.vpn

/**
 * Applies freshly fetched server list into state and starts list-wide ping monitoring.
 */
internal fun VpnViewModel.applyFetchedServers(apiServers: List<Server>) {
    // List is published before loading clears and before monitoring starts.
    _serverList.value = apiServers
    _isServersLoading.value = false
    // Monitoring covers exactly the list just published to state.
    startListPingMonitoring(apiServers)
}
