/*
 * Gson request body for creating a ticket; under Gson's default settings a null guestId is left
 * out.
 */
package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

data class CreateTicketRequest(
    @SerializedName("subject")
    val subject: String,

    @SerializedName("message")
    val message: String,

    @SerializedName("device_id")
    val deviceId: String,
    
    @SerializedName("guest_id")
    val guestId: String? = null
)
