package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

/**
 * The user counterpart of ChatGuestDeviceRegisterRequest, with the same JSON names; the user is
 * known from the Authorization header.
 */
data class ChatUserDeviceRegisterRequest(
    @SerializedName("device_id") val deviceId: String? = null,
    @SerializedName("device_uuid") val deviceUuid: String,
    @SerializedName("credential") val credential: String,
    @SerializedName("device_name") val deviceName: String? = null,
    @SerializedName("platform") val platform: String = "android"
)
