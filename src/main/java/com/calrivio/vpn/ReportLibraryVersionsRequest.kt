package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

/**
 * Reports an app's library versions for a device. Every field defaults to null, so a caller can
 * fill in only the versions it knows.
 */
data class ReportLibraryVersionsRequest(
    @SerializedName("device_id") val deviceId: String? = null,
    @SerializedName("app_version") val appVersion: String? = null,
    @SerializedName("openvpn_version") val openVpnVersion: String? = null,
    @SerializedName("vless_tcp_reality_version") val vlessTcpRealityVersion: String? = null,
    @SerializedName("vless_ws_tls_version") val vlessWsTlsVersion: String? = null
)
