package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

// The data part of the service info API response
data class ServiceData(
    @SerializedName("username")
    val username: String?,
    
    @SerializedName("invite_code")
    val inviteCode: String?,
    
    @SerializedName("latest_admin_gift")
    val latestAdminGift: AdminGiftInfo? = null
)
