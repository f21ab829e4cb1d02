package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

/**
 * اطلاعات هدیه حجم از ادمین
 */
data class AdminGiftInfo(
    @SerializedName("id")
    val id: Int,

    @SerializedName("amount_mb")
    val amountMb: Int,

    @SerializedName("created_at")
    val createdAt: String?,

    @SerializedName("is_dismissed")
    val isDismissed: Boolean? = false,

    @SerializedName("is_read")
    val isRead: Boolean? = false
) {
    /**
     * بررسی می‌کند که آیا هدیه dismissed شده یا خوانده شده
     */
    fun isDismissedOrRead(): Boolean = isDismissed == true || isRead == true
}
