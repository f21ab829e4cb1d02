/*
 * Gson request body whose single field is sent as the JSON key password.
 */
package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

data class VerifyAccessPasswordRequest(
    @SerializedName("password") val password: String
)
