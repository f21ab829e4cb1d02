package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

// Service info API data 部分
data class ServiceData(
    @SerializedName("username")
    val username: String?,
    
    @SerializedName("invite_code")
    val inviteCode: String?,
    
    @SerializedName("latest_admin_gift")
    val latestAdminGift: AdminGiftInfo? = null
)
