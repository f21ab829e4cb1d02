package com.calrivio.vpn

/**
 * Reports a failed device reconnect attempt to the caller.
 */
internal fun reportRetryDeviceConnect(onResult: (Boolean) -> Unit) {
    // Always reports false; this never reports success.
    onResult(false)
}
