/*
 * Gson-mapped notification holding optional message text and an optional link.
 */
package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

data class HefaNotification(
    @SerializedName("message") val message: String?,
    @SerializedName("link") val link: String?
)
