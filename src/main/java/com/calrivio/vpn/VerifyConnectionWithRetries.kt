/*
 * Checks VPN network info up to three times, waiting 2.5 seconds after each failure.
 */
package com.calrivio.vpn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun VpnViewModel.verifyConnectionWithRetries(scope: CoroutineScope) {
    var retryCount = 0
    // Cancelling the scope ends the retries early.
    while (scope.isActive &&
        retryCount < 3
    ) {
        if (fetchNetworkInfo(isVpn = true)) break
        retryCount++
        delay(2500L)
    }
}
