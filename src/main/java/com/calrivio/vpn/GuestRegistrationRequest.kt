/*
 * Gson-serialized request body that identifies a device for guest registration; platform is
 * "android" unless another value is passed.
 */
package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

data class GuestRegistrationRequest(
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("android_id") val androidId: String,
    @SerializedName("model") val model: String,
    @SerializedName("platform") val platform: String = "android"
)
