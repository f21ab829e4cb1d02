/*
 * Credentials and device identity for a login call, serialized by Gson under snake_case keys;
 * platform defaults to "android" when omitted.
 */
package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    @SerializedName("username") val username: String,
    @SerializedName("password") val password: String,
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("device_name") val deviceName: String,
    @SerializedName("platform") val platform: String = "android"
)
