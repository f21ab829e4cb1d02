/*
 * Holds one VPN server entry parsed with Gson, where each annotated field is bound to the JSON key
 * named in its annotation; only assetPath and ping can change after construction.
 */
package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

/**
 * As a data class, its equality, hashCode and copy use every constructor field, including the
 * mutable assetPath and ping, so changing either one changes equality.
 */
data class Server(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("country") val country: String?,
    @SerializedName("ip") val ip: String? = null,
    @SerializedName("protocol") val protocol: String? = "OpenVPN", 
    
    @SerializedName("is_active") val isActive: Boolean = true,
    @SerializedName("config_exists") val configExists: Boolean = false,
    @SerializedName("config_files") val configFiles: List<String>? = null,
    @SerializedName("ovpn_exists") val ovpnExists: Boolean = false,
    @SerializedName("vless_exists") val vlessExists: Boolean = false,
    @SerializedName("display_title") val displayTitle: String? = null,
    @SerializedName("display_icon") val displayIcon: String? = null,
    @SerializedName("type") val type: String? = null,
    @SerializedName("country_id") val countryId: Int? = null,
    

    var assetPath: String? = null,
    var ping: Int = -1
)
