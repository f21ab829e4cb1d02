/*
 * Holds the JSON body TariffViewModel reads tariffs from: a success flag, optional tariff list and
 * message.
 */
package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

data class TariffResponse(
    @SerializedName("success") val success: Boolean = true,
    @SerializedName("data") val data: List<Tariff>? = emptyList(),
    @SerializedName("message") val message: String? = null
)
