/*
 * Gson-mapped support ticket whose annotations bind snake_case JSON keys to fields. The messages
 * and vpnUser fields are nullable and may be absent from the payload, and vpnUserId may also be
 * null.
 */
package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

data class Ticket(
    @SerializedName("id") val id: Int,
    @SerializedName("vpn_user_id") val vpnUserId: Int?,
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("subject") val subject: String,
    @SerializedName("status") val status: String,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("updated_at") val updatedAt: String,
    @SerializedName("messages") val messages: List<TicketMessage>? = null,
    @SerializedName("vpn_user") val vpnUser: VpnUser? = null
)
