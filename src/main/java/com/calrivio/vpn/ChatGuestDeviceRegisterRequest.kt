/*
 * Gson request body where device_uuid and credential are required, other fields may be null, and
 * platform defaults to "android" unless overridden.
 */
package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

data class ChatGuestDeviceRegisterRequest(
    @SerializedName("device_id") val deviceId: String? = null,
    @SerializedName("device_uuid") val deviceUuid: String,
    @SerializedName("credential") val credential: String,
    @SerializedName("device_name") val deviceName: String? = null,
    @SerializedName("platform") val platform: String = "android"
)
