package com.calrivio.vpn

/**
 * Stops servers loading indicator.
 */
internal fun VpnViewModel.stopServersLoading4() {
    // Only the loading flag changes; the server list stays as is.
    _isServersLoading.value = false
}
