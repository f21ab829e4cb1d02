/*
 * Gson-mapped registration reply with a success flag, a numeric device id, a device UUID, and
 * nullable status, guest public id and message.
 */
package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

data class ChatDeviceRegisterResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("device_id") val deviceId: Long,
    @SerializedName("device_uuid") val deviceUuid: String,
    @SerializedName("status") val status: String?,
    @SerializedName("guest_public_id") val guestPublicId: String? = null,
    @SerializedName("message") val message: String? = null
)
