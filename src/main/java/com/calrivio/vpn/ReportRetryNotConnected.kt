/*
 * Reports a failed retry by passing false to the callback immediately.
 */
package com.calrivio.vpn

internal suspend fun VpnViewModel.reportRetryNotConnected(onResult: (Boolean) -> Unit) = onResult(false)
