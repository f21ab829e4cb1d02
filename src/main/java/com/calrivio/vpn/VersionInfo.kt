package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

/**
 * The newest version the server offers; versionCode is compared with this build's.
 */
data class VersionInfo(
    @SerializedName("version_code") val versionCode: Int = 0
)
