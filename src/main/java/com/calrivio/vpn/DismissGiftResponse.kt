/*
 * Gson response body; missing JSON keys leave success true and message null.
 */
package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

data class DismissGiftResponse(
    @SerializedName("success") val success: Boolean = true,
    @SerializedName("message") val message: String? = null,
)
