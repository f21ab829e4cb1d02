package com.calrivio.vpn

/**
 * Same result as reportRetryNotConnected: onResult always receives false.
 */
private suspend fun VpnViewModel.reportRetryNotConnectedAgain(onResult: (Boolean) -> Unit) = onResult(false)
