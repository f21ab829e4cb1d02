/*
 * Gson request body whose only field is the device id, sent as device_id.
 */
package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

data class DeviceHeartbeatRequest(
    @SerializedName("device_id") val deviceId: String,
)
