/*
 * Passes false to the callback immediately, the same as reportRetryNotConnected.
 */
package com.calrivio.vpn

internal suspend fun VpnViewModel.reportRetryNotConnectedAgain(onResult: (Boolean) -> Unit) = onResult(false)
