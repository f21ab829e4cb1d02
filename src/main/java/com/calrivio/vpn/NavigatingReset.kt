/*
 * Clears the navigating flag seven seconds after the call, unless the coroutine is cancelled
 * first.
 */
package com.calrivio.vpn

import androidx.compose.runtime.MutableState

internal suspend fun resetNavigatingAfterDelay(isNavigating: MutableState<Boolean>) {
    kotlinx.coroutines.delay(7000L)
    isNavigating.value = false
}
