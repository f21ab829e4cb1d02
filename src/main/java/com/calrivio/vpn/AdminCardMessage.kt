package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

/**
 * پیام کارتی که ادمین ارسال کرده
 */
data class AdminCardMessage(
    @SerializedName("id")
    val id: Int,

    @SerializedName("user_id")
    val userId: Int? = null,

    @SerializedName("card_type")
    val cardType: String?,

    @SerializedName("message")
    val message: String?,

    @SerializedName("is_read")
    val isRead: Boolean = false,

    @SerializedName("created_at")
    val createdAt: String? = null
)
