/*
 * Holds a user's numeric id and username, which Gson maps from the JSON keys id and username.
 */
package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

data class VpnUser(
    @SerializedName("id") val id: Int,
    @SerializedName("username") val username: String
)
