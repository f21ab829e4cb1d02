package com.calrivio.vpn

/**
 * Always passes true to onResult, reporting the retry as connected.
 */
private suspend fun VpnViewModel.reportRetryConnected(onResult: (Boolean) -> Unit) = onResult(true)
