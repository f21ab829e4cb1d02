/*
 * Gson request body with one field, serialized under the key "password".
 */
package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

data class ChangePasswordRequest(
    @SerializedName("password") val password: String
)
