package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

// Service info API response
data class ServiceInfoResponse(
    @SerializedName("success")
    val success: Boolean = true,
    
    @SerializedName("service")
    val service: ServiceData? = null,
    
    @SerializedName("message")
    val message: String? = null
)
