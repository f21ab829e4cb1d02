/*
 * Declares native VPN functions; the library loads once, on first access to the object, before any
 * external call runs.
 */
package com.calrivio.vpn

import android.net.VpnService

object NativeVPN {

    init {
        System.loadLibrary("nativevpn")
    }

    external fun startVPN(
        service: VpnService,
        config: String,
        username: String,
        password: String
    ): Int

    external fun stopVPN(): Int

    external fun getTrafficStats(): LongArray
}
