/*
 * Holds a target user read by Gson from the id, username and is_active JSON fields.
 */
package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

data class TargetUserInfo(
    @SerializedName("id") val id: Int? = null,
    @SerializedName("username") val username: String,
    @SerializedName("is_active") val isActive: Boolean? = true
)
