/*
 * Describes one tariff as Gson reads it by JSON field name, with price and both flags loosely
 * typed so numeric, boolean or string JSON values all deserialize. getFormattedPrice renders the
 * price as grouped Persian digits, and isPublishedAndActive reduces both flags to one Boolean that
 * TariffViewModel filters on.
 */
package com.calrivio.vpn

import com.google.gson.annotations.SerializedName
import java.text.NumberFormat
import java.util.Locale

data class Tariff(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("category") val category: String? = null,
    @SerializedName("title") val title: String = "",
    @SerializedName("price") val price: Number? = null,
    @SerializedName("currency") val currency: String? = "تومان",
    @SerializedName("description") val description: String? = null,
    @SerializedName("badge") val badge: String? = null,
    @SerializedName("is_active") val isActive: Any? = true,
    @SerializedName("is_published") val isPublished: Any? = true,
    @SerializedName("sort_order") val sortOrder: Int? = 0
) {
    /**
     * Formats the price number with thousands separator (e.g. 299000 -> "۲۹۹,۰۰۰")
     */
    fun getFormattedPrice(): String {
        if (price == null) return "۰"
        // toLong drops any fraction, so 1500.75 becomes 1500.
        val num = price.toLong()
        val formatted = try {
            // Locale.US groups with commas and ASCII digits, which the map below can convert one
            // by one.
            val formatter = NumberFormat.getNumberInstance(Locale.US)
            formatter.format(num)
        } catch(e: Exception) {
            num.toString()
        }

        // Convert English digits to Persian digits ۰۱۲۳۴۵۶۷۸۹
        val englishToPersianDigits = mapOf(
            '0' to '۰', '1' to '۱', '2' to '۲', '3' to '۳', '4' to '۴',
            '5' to '۵', '6' to '۶', '7' to '۷', '8' to '۸', '9' to '۹'
        )
        // Characters absent from the map, such as the commas, pass through unchanged.
        return formatted.map { englishToPersianDigits[it] ?: it }.joinToString("")
    }

    fun isPublishedAndActive(): Boolean {
        // Only Boolean true, the number 1, "1" or any casing of "true" count as true; 2 or "yes"
        // give false, while null or any other type counts as true.
        val activeBool = when (isActive) {
            is Boolean -> isActive
            is Number -> isActive.toInt() == 1
            is String -> isActive == "1" || isActive.lowercase() == "true"
            else -> true
        }
        val publishedBool = when (isPublished) {
            is Boolean -> isPublished
            is Number -> isPublished.toInt() == 1
            is String -> isPublished == "1" || isPublished.lowercase() == "true"
            else -> true
        }
        return activeBool && publishedBool
    }
}
