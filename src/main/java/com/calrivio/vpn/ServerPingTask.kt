package com.calrivio.vpn

import android.app.Application
import android.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Resolves a host for the server from the cache, then the server record, then a local .ovpn file,
 * then the API. Records its ping under server.id, or -1 when no host is found.
 */
internal suspend fun CoroutineScope.runServerPingTask(
    model: VpnViewModel,
    server: Server,
    token: String,
    activeProto: String
) {
    if (!isActive) return

    // Try to get cached host config first
    var rawHost = model._serverHostCache[server.id] ?: ""

    // If not cached, try the server's own 'ip' property or 'config_files' list
    if (rawHost.isEmpty()) {
        rawHost = server.ip ?: ""
        if (rawHost.isEmpty() && !server.configFiles.isNullOrEmpty()) {
            rawHost = server.configFiles.firstOrNull() ?: ""
        }

        // If still empty, check the local OpenVPN file
        if (rawHost.isEmpty()) {
            val localFile = File(model.getApplication<Application>().filesDir, "openvpn/${server.id}.ovpn")
            if (localFile.exists()) {
                // The whole file text becomes rawHost; extractCleanHost parses the host out of it
                // below.
                rawHost = localFile.readText()
            }
        }
    }

    // If still not found, fetch the config from the API
    if (rawHost.isEmpty() && token.isNotEmpty()) {
        try {
            val configResp = model.apiService.getServerConfig(
                "Bearer $token", server.id, activeProto
            )
            if (configResp.isSuccessful) {
                val bodyStr = configResp.body()?.string() ?: ""
                if (bodyStr.isNotEmpty()) {
                    rawHost = bodyStr
                    model._serverHostCache[server.id] = rawHost
                }
            } else {
                // Flag the device limit error reported by the API
                val errorBodyStr = configResp.errorBody()?.string() ?: ""
                val errorMsg = model.extractErrorMessage(errorBodyStr)
                if (model.isDeviceLimitError(errorMsg)) {
                    // Only this flag is set here; rawHost stays empty.
                    model._isMaxDevicesReached.value = true
                }
            }
        } catch (e: Exception) {
            Log.e(model.TAG, "[PING_DEBUG] Could not fetch config for server ${server.id}", e)
        }
    } else if (rawHost.isNotEmpty()) {
        // We have rawHost from local cache, ensure it's in the hostCache
        model._serverHostCache[server.id] = rawHost
    }

    // Parse IP or host
    val cleanHost = CountryLocalization.extractCleanHost(rawHost)
    // -1 marks a server with no usable host.
    var ping = if (cleanHost.isNotEmpty()) model.fetchRealPing(rawHost) else -1

    if (cleanHost.isNotEmpty()) {
        Log.d("PING_DEBUG",
            "[PING_RESULT] Server ID=${server.id} (${server.name}) -> cleanHost='$cleanHost', ping=$ping ms")
    } else {
        Log.w("PING_DEBUG",
            "[PING_FAILED] Server ID=${server.id} (${server.name}) has NO valid IP/Host!")
    }

    // A cancelled task leaves the shared map untouched.
    if (isActive) {
        // Copy, modify and replace under the lock, so concurrent tasks for other servers don't
        // drop each other's entries.
        synchronized(model._serverPings) {
            val currentMap = model._serverPings.value.toMutableMap()
            currentMap[server.id] = ping
            model._serverPings.value = currentMap
        }
    }
}
