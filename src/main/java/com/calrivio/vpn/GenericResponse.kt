/*
 * Gson-mapped server reply with a success flag and optional message.
 */
package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

data class GenericResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("message") val message: String?
)
