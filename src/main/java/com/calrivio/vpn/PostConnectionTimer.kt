/*
 * Counts connected seconds into the view model's time value once per second until cancelled; for a
 * restored session it recomputes the value from the service's start timestamp on each tick instead
 * of incrementing.
 */
package com.calrivio.vpn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.runPostConnectionTimer(
    model: VpnViewModel,
    isRestored: Boolean
) {
    if (!isRestored) model._timeSeconds.value = 0
    while (isActive) {
        if (isRestored && HefaVpnService.connectionStartTime > 0) {
            // Recalculate time from the VPN service start
            val now = System.currentTimeMillis()
            // A start 65,500 ms ago gives 65 seconds, since integer division drops the partial
            // second.
            val elapsed = (now - HefaVpnService.connectionStartTime) / 1000
            model._timeSeconds.value = elapsed.toInt()
        } else {
            model._timeSeconds.value = model._timeSeconds.value + 1
        }

        delay(1000L)
    }
}
