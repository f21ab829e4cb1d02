package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

/**
 * Carries a user id and invite code under snake_case JSON keys.
 */
data class ReferralSubmitRequest(
    @SerializedName("user_id") val userId: Int,
    @SerializedName("invite_code") val inviteCode: String
)
