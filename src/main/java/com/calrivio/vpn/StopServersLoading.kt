package com.calrivio.vpn

/**
 * Stops servers loading indicator.
 */
internal fun VpnViewModel.stopServersLoading() {
    // Only the loading flag changes; the server list stays as is.
    _isServersLoading.value = false
}
