/*
 * Suspends the caller for 2000 ms, then sets the Compose state to IDLE, clearing any SUCCESS or
 * ERROR.
 */
package com.calrivio.vpn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun resetAuthStatusAfterDelay(authStatus: MutableState<AuthStatus>) {
    delay(2000)
    authStatus.value = AuthStatus.IDLE
}
