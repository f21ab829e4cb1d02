package com.calrivio.vpn

import android.util.Log
import com.calrivio.vpn.CountryLocalization.extractCleanHost
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Looks up the current public IP and its country.
 * In VLESS mode the saved server is used; otherwise several public lookup services
 * are tried in turn, with the saved server as fallback when in VPN mode.
 * Returns false when nothing could be determined.
 */
internal suspend fun VpnViewModel.fetchNetworkInfo(isVpn: Boolean): Boolean {
    val rawConfig = HefaVpnService.savedConfig.trim()
    val isVless = rawConfig.startsWith("vless://") || rawConfig.startsWith("{")
    
    // 1. VLESS MODE
    if (isVpn && isVless) {
        // Priority 1: Use HefaVpnService's last known exit IP
        // Priority 2: Extract from the saved config host
        val savedRealIp = HefaVpnService.savedServerIp
        // "Vless Server" is a placeholder name, not an address, so it falls through to the host
        // taken from the config.
        val exitIp = if (savedRealIp.isNotEmpty() && savedRealIp != "Vless Server") {
            savedRealIp
        } else {
            extractCleanHost(rawConfig)
        }
        
        val ip = extractCleanHost(exitIp)
        
        // Find country name from list by matching IP
        val matchedServer = _serverList.value.find { 
            val sIp = it.ip ?: return@find false
            // A server matches on equal cleaned hosts, or when its raw ip appears anywhere inside
            // the raw exit address.
            extractCleanHost(sIp) == ip || exitIp.contains(sIp)
        }
        val countryKey = matchedServer?.country ?: matchedServer?.name
        val country = if (!countryKey.isNullOrBlank()) {
            CountryLocalization.getPersianName(countryKey)
        } else {
            "نامشخص"
        }
        
        if (ip.isNotEmpty()) {
            val realCountry = fetchCountryForIp(ip)
            
            // This is the same placeholder used when no country is known, so only a real lookup
            // result replaces the server-list country.
            if (realCountry != "نامشخص") {
                withContext(Dispatchers.Main) {
                    applyServerInfo(ip, exitIp, realCountry)
                }
                return true
            }
        }

        // Fallback: if real IP fetch failed, at least try country match
        withContext(Dispatchers.Main) {
            applyServerInfo(ip, exitIp, country)
        }
        // The VLESS path always reports success, even with an empty ip and an unknown country.
        return true
    }
    
    // 2. Otherwise ask public IP lookup services, one after another

    val client = okhttp3.OkHttpClient.Builder()
        .connectTimeout(6, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(6, java.util.concurrent.TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    val ipLookupUrls = System.getProperty("calrivio.ip.lookups")?.split(",") ?: listOf(
        "https://ipapi.co/json/",
        "https://api.ip.sb/geoip",
        "http://ip-api.com/json/"
    )






    // Providers are tried in order and the first response carrying an IP wins; exceptions are
    // logged and the next provider is tried.
    for (url in ipLookupUrls) {
        try {
            val request = okhttp3.Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0")
                .header("Cache-Control", "no-cache, no-store, must-revalidate")
                .header("Pragma", "no-cache")
                .build()

            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                val body = response.body?.string()
                @Suppress("UNCHECKED_CAST")
                val data = Gson().fromJson(body, Map::class.java) as Map<String, Any>
                
                // The country code is preferred over the name when choosing the localization key.
                val code = data["country_code"] as? String
                val name = (data["country_name"] ?: data["country"] ?: data["query"]) as? String
                val ipValue = (data["ip"] ?: data["query"]) as? String

                // A successful response without an IP field does not count, so the loop moves on.
                if (ipValue != null) {
                    val country = CountryLocalization.getPersianName(code ?: name)
                    withContext(Dispatchers.Main) {
                        applyNetworkInfo(isVpn, ipValue, country)
                    }
                    return true
                }
            } else {
                response.close()
            }
        } catch (e: Exception) {
            Log.e("VPN_VM", "Fetch failed for $url", e)
        }
    }
    
    // 3. FALLBACK (If all fail but we are in VPN mode)
    if (isVpn) {
        val savedIp = HefaVpnService.savedServerIp
        // The placeholder name is skipped here too, since it has no host to match.
        if (savedIp.isNotEmpty() && savedIp != "Vless Server") {
            val ip = extractCleanHost(savedIp)
            val matchedServer = _serverList.value.find { 
                val sIp = it.ip ?: return@find false
                extractCleanHost(sIp) == ip || savedIp.contains(sIp)
            }
            val countryKey = matchedServer?.country ?: matchedServer?.name
            val country = if (!countryKey.isNullOrBlank()) CountryLocalization.getPersianName(countryKey) else "نامشخص"
            
            withContext(Dispatchers.Main) {
                applyServerInfo(ip, savedIp, country)
            }
            return true
        }
    }
    
    // False only when every provider failed and no usable saved server IP exists.
    return false
}
