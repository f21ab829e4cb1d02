/*
 * Response wrapper in which Gson maps the JSON "data" array into tickets.
 */
package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

data class TicketListResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("data") val tickets: List<Ticket>
)
