/*
 * Gson response for a password check, with both outcome flags defaulting to false.
 */
package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

data class VerifyAccessPasswordResponse(
    @SerializedName("success") val success: Boolean = false,
    @SerializedName("valid") val valid: Boolean = false,
    @SerializedName("message") val message: String? = null
)
