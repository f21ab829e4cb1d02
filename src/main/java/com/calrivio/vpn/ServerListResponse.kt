/*
 * Wraps the server list reply, whose entries may arrive under either the servers key or the data
 * key.
 */
package com.calrivio.vpn

import com.google.gson.annotations.SerializedName

// Server list API response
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
    fun getAllServers(): List<Server> {
        // servers wins whenever it is non-null, even if it is empty; if both are null, an empty
        // list is returned instead of null.
        return servers ?: data ?: emptyList()
    }
}
