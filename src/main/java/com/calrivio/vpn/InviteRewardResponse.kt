/*
 * Gson-mapped invite reward reply whose reward amounts sit inside a nested data object.
 */
package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

data class InviteRewardResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("data") val data: InviteRewardData? = null,
    @SerializedName("message") val message: String? = null
) {
    /**
     * These getters flatten data, giving null when data is missing or lacks the field.
     */
    val rewardDays: Int? get() = data?.rewardDays
    val rewardVolumeMb: Int? get() = data?.rewardVolumeMb
}
