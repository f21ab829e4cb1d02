/*
 * Gson-mapped reply to guest registration; guestId and message are nullable, so callers must
 * handle their absence.
 */
package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

data class GuestRegistrationResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("guest_id") val guestId: Int?,
    @SerializedName("message") val message: String?
)
