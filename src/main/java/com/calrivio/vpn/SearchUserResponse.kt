package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

/**
 * user is null when no account has the searched username.
 */
data class SearchUserResponse(
    @SerializedName("success") val success: Boolean = true,
    @SerializedName("message") val message: String? = null,
    @SerializedName("user") val user: TargetUserInfo? = null
)
