/*
 * Pairs a device id with a status string, which Gson writes under the JSON keys device_id and
 * status.
 */
package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

data class VpnStatusRequest(
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("status") val status: String
)
