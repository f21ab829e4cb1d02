/*
 * Clears a shown protocol error after three seconds; a null message returns at once without
 * waiting.
 */
package com.calrivio.vpn

import androidx.compose.runtime.MutableState

internal suspend fun clearProtocolErrorAfterDelay(protocolErrorMessage: MutableState<String?>) {
    if (protocolErrorMessage.value != null) {
        kotlinx.coroutines.delay(3000)
        protocolErrorMessage.value = null
    }
}
