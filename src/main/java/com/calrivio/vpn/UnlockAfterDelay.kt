/*
 * Suspends for 600 milliseconds, then runs the unlock callback once.
 */
package com.calrivio.vpn

import kotlinx.coroutines.delay

internal suspend fun unlockAfterDelay(onUnlock: () -> Unit) {
    delay(600)
    onUnlock()
}
