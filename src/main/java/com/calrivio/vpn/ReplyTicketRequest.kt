/*
 * Request body carrying one message field, serialized by Gson as "message".
 */
package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

data class ReplyTicketRequest(
    @SerializedName("message")
    val message: String
)
