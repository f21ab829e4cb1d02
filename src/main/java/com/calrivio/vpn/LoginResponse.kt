/*
 * Gson-parsed login reply whose user profile can arrive under either a "data" or a "user" key.
 */
package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("success") val success: Boolean = true,
    @SerializedName("message") val message: String?,
    @SerializedName("token") val token: String?,
    @SerializedName("user") val user: com.calrivio.vpn.UserProfile?,
    @SerializedName("data") val data: com.calrivio.vpn.UserProfile?
) {
    /**
     * Prefers "data" over "user", and is null only when neither is present.
     */
    val profile: com.calrivio.vpn.UserProfile?
        get() = data ?: user
}
