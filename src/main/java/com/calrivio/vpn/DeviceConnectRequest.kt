/*
 * Gson request body naming a device; platform is sent as "android" unless overridden.
 */
package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

data class DeviceConnectRequest(
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("device_name") val deviceName: String,
    @SerializedName("platform") val platform: String = "android",
)
