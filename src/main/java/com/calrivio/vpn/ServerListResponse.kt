package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

// Server list API 响应
data class ServerListResponse(
    @SerializedName("success")
    val success: Boolean = true,
    
    @SerializedName("server_access")
    val serverAccess: String? = null,

    @SerializedName("servers")
    val servers: List<Server>? = null,

    @SerializedName("data")
    val data: List<Server>? = null
) {
    // 统一获取服务器列表的分
    fun getAllServers(): List<Server> {
        // "servers" wins over "data". If both are absent the result is an empty list, never null.
        return servers ?: data ?: emptyList()
    }
}
