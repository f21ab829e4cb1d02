/*
 * Reports a successful retry by passing true to the callback immediately.
 */
package com.calrivio.vpn

internal suspend fun VpnViewModel.reportRetryConnected(onResult: (Boolean) -> Unit) = onResult(true)
