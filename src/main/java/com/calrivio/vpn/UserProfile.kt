/*
 * Models a Gson-parsed user account and turns its loosely typed quota and flag fields, which may
 * be numbers, strings or booleans, into Long values and unlimited-or-not decisions through one
 * shared converter.
 */
package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

data class UserProfile(
    @SerializedName("id") val id: Int,
    @SerializedName("username") val username: String,
    @SerializedName("is_active") val isActive: Boolean,
    @SerializedName("expires_at") val expiresAt: String?,
    @SerializedName("volume_gb") val volumeGb: Any?,
    @SerializedName("used_volume_mb") val usedVolumeMb: Any?,
    @SerializedName("gift_volume_mb") val giftVolumeMb: Any?,
    @SerializedName("gift_used_volume_mb") val giftUsedVolumeMb: Any?,
    @SerializedName("max_devices") val maxDevices: Any?,
    @SerializedName("unlimited_volume") val unlimitedVolume: Any?,
    @SerializedName("unlimited_devices") val unlimitedDevices: Any?,
    @SerializedName("allowed_protocols") val allowedProtocols: String? = "both",
    @SerializedName("referred_by") val referredBy: String? = null,
    @SerializedName("invite_code") val rootInviteCode: String? = null,
    @SerializedName("service") val service: ServiceData? = null,
    @SerializedName("received_gift") val receivedGift: ReceivedGiftInfo? = null,
    @SerializedName("latest_gift") val latestGift: ReceivedGiftInfo? = null,
) {
    /**
     * Prefers the received gift and falls back to the latest gift when it is absent.
     */
    val activeReceivedGift: ReceivedGiftInfo?
        get() = receivedGift ?: latestGift

    /**
     * A top-level invite code wins over the one nested in the service data.
     */
    val inviteCode: String?
        get() = rootInviteCode ?: service?.inviteCode

    /**
     * Numbers are truncated, and strings are parsed as decimals first, so "2.7" gives 2; any other
     * type, or an unparseable string, gives null.
     */
    private fun Any?.toLongOrNull(): Long? = when (this) {
        is Number -> this.toLong()
        is String -> this.toDoubleOrNull()?.toLong()
        else -> null
    }

    /**
     * A positive volume limit always means limited, whatever the flag says: a volume of 50 with
     * the flag true gives false.
     */
    val isVolumeUnlimited: Boolean
        get() {
            val v = volumeGb.toLongOrNull()
            if (v != null && v > 0) return false
            val u = unlimitedVolume
            // Without a usable flag this yields true, because a positive limit has already
            // returned false above.
            return when (u) {
                is Boolean -> u
                is Number -> u.toInt() == 1
                is String -> u == "1" || u.lowercase() == "true"
                else -> v == null || v <= 0
            }
        }

    /**
     * Missing or unparseable values read as 0.
     */
    val volumeLimitGb: Long get() = volumeGb.toLongOrNull() ?: 0L
    val usedMb: Long get() = usedVolumeMb.toLongOrNull() ?: 0L
    val giftTotalMb: Long get() = giftVolumeMb.toLongOrNull() ?: 0L
    val giftUsedMb: Long get() = giftUsedVolumeMb.toLongOrNull() ?: 0L

    val devicesLimit: Long get() = maxDevices.toLongOrNull() ?: 0L
    /**
     * Follows the same precedence as isVolumeUnlimited, using the device limit and its own flag.
     */
    val isDevicesUnlimited: Boolean
        get() {
            val v = maxDevices.toLongOrNull()
            if (v != null && v > 0) return false
            val u = unlimitedDevices
            return when (u) {
                is Boolean -> u
                is Number -> u.toInt() == 1
                is String -> u == "1" || u.lowercase() == "true"
                else -> v == null || v <= 0
            }
        }
}
