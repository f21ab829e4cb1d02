/*
 * Gson model of a reply with a success flag, optional config text and message.
 */
package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

data class ConfigResponse(
    @SerializedName("success")
    val success: Boolean,
    
    @SerializedName("config")
    val config: String?,
    
    @SerializedName("message")
    val message: String?
)
