/*
 * Gson-mapped invite reward amounts, in days and megabytes, each nullable.
 */
package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

data class InviteRewardData(
    @SerializedName("reward_days") val rewardDays: Int? = null,
    @SerializedName("reward_volume_mb") val rewardVolumeMb: Int? = null
)
