package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

// Service info API 响应
data class ServiceInfoResponse(
    @SerializedName("success")
    val success: Boolean = true,
    
    @SerializedName("service")
    val service: ServiceData? = null,
    
    @SerializedName("message")
    val message: String? = null
)
