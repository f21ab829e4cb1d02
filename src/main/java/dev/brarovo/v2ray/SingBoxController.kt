/*
 * Turns a VLESS WebSocket link into a sing-box configuration and runs it on a TUN file descriptor
 * supplied by the caller, reporting progress through one listener. startSingBox validates the link
 * with validateAndParseVlessUri, builds JSON with convertVlessToSingBoxJson, stops any previous
 * service, then creates and starts a BoxService whose PlatformInterface hands back the given
 * descriptor. The service, the running flag and the listener live on this singleton object, so
 * every caller shares one service. Set the listener before starting to receive the CONNECTED or
 * DISCONNECTED updates.
 */
package dev.brarovo.v2ray

import android.content.Context
import android.util.Log
import java.net.URI
import java.net.URLDecoder
import java.util.regex.Pattern
import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.TunOptions
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bridges a VpnService TUN file descriptor with the Sing-Box native bindings:
 * 1. Parses VLESS WebSocket (WS) URIs with strict validation (no TLS/Reality allowed).
 * 2. Builds the Sing-Box JSON configuration.
 * 3. Manages the `io.nekohasekai.libbox.BoxService` lifecycle.
 * 4. Implements PlatformInterface to hand the TUN file descriptor to Sing-Box.
 */
object SingBoxController {
    private const val TAG = "SingBoxController"
    /**
     * Becomes true only after start() returns without throwing; both stopSingBox and the failure
     * path in startSingBox reset it.
     */
    private var isRunning = false
    /**
     * Only one listener is held, so setting a new one replaces the old; while it is null, status
     * updates are dropped.
     */
    private var listener: SingBoxListener? = null
    
    // Reference to the native Sing-Box mobile core instance
    private var boxService: BoxService? = null

    /**
     * The statuses sent from this object are "CONNECTED" and "DISCONNECTED", each paired with a
     * user-facing message.
     */
    interface SingBoxListener {
        fun onStatusUpdate(status: String, message: String)
    }

    fun setListener(l: SingBoxListener?) {
        listener = l
    }

    /**
     * Reports the local flag; it does not query the native service.
     */
    fun isSingBoxRunning(): Boolean = isRunning

    /**
     * Parsed properties of a VLESS WS link.
     */
    data class VlessWsConfig(
        val uuid: String,
        val host: String,
        val port: Int,
        val path: String,
        val wsHost: String,
        val rawUri: String
    )

    /**
     * Validates and parses a VLESS WS URI; returns null if it is not acceptable.
     */
    fun validateAndParseVlessUri(uriStr: String): VlessWsConfig? {
        val cleanUri = uriStr.trim()
        if (!cleanUri.startsWith("vless://")) {
            Log.e(TAG, "URI validation failed: Must start with vless://")
            return null
        }

        try {
            // split always yields at least one element, so [0] is the part before the first '#',
            // dropping the link's display name.
            val uriWithoutFragment = cleanUri.split("#")[0].trim()
            var uuid = ""
            var host = ""
            // 2052 is used whenever the link gives no port or an unparsable one.
            var port = 2052
            var query = ""

            // Try standard URI parsing first
            try {
                val parsedUri = URI(uriWithoutFragment)
                uuid = parsedUri.userInfo ?: ""
                host = parsedUri.host ?: ""
                // java.net.URI reports -1 when the authority has no port.
                port = if (parsedUri.port != -1) parsedUri.port else 2052
                query = parsedUri.query ?: ""
            } catch (e: Exception) {
                Log.w(TAG, "URI constructor parsing failed, trying manual fallback", e)
            }

            if (uuid.isEmpty() || host.isEmpty()) {
                val schemeInfo = uriWithoutFragment.removePrefix("vless://")
                val parts = schemeInfo.split("?", limit = 2)
                val userInfoHostPort = parts[0]
                query = if (parts.size > 1) parts[1] else ""

                // If there is no '@', uuid and host keep their earlier values and the checks below
                // reject the link.
                val userHostParts = userInfoHostPort.split("@", limit = 2)
                if (userHostParts.size == 2) {
                    uuid = userHostParts[0].trim()
                    val hostPort = userHostParts[1].trim()
                    if (hostPort.contains(":")) {
                        host = hostPort.substringBefore(":").trim()
                        // A non-numeric port silently becomes 2052 instead of failing validation.
                        port = hostPort.substringAfter(":").toIntOrNull() ?: 2052
                    } else {
                        host = hostPort
                        port = 2052
                    }
                }
            }

            // Only the canonical 8-4-4-4-12 hex form is accepted, in either letter case.
            val uuidPattern = Pattern.compile("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
            if (uuid.isEmpty() || !uuidPattern.matcher(uuid).matches()) {
                Log.e(TAG, "URI validation failed: Invalid UUID format ($uuid)")
                return null
            }

            // The manual path can yield any integer port, for example 70000, which is rejected
            // here.
            if (host.isEmpty() || port !in 1..65535) {
                Log.e(TAG, "URI validation failed: Invalid host ($host) or port ($port)")
                return null
            }

            // Parse parameters manually
            val queryParams = query.split("&")
                .filter { it.contains("=") }
                .associate {
                    val pair = it.split("=", limit = 2)
                    val key = pair[0].trim()
                    val value = if (pair.size > 1) {
                        // URLDecoder turns '+' into a space; a malformed percent escape throws,
                        // and the raw text is kept.
                        try { URLDecoder.decode(pair[1], "UTF-8") } catch (e: Exception) { pair[1] }
                    } else ""
                    key to value
                }

            // A missing or blank type becomes "tcp", which fails the ws check below, so the link
            // must state type=ws.
            val type = queryParams["type"]?.takeIf { it.isNotBlank() } ?: "tcp"
            var security = queryParams["security"]?.takeIf { it.isNotBlank() } ?: "none"
            // Anything after '#' or '?' in the value is cut off, so "none#tag" becomes "none".
            security = security.split("#")[0].split("?")[0].trim()

            if (type != "ws") {
                Log.e(TAG, "URI validation failed: Network type is '$type', expected 'ws'")
                return null
            }

            // A value left empty by that cut is accepted the same as "none".
            if (security != "none" && security.isNotEmpty()) {
                Log.e(TAG, "URI validation failed: Security is '$security', expected 'none'")
                return null
            }

            var path = queryParams["path"]?.takeIf { it.isNotBlank() } ?: "/"
            // The path is already decoded here, so "%2Fws" and "ws" both end up as "/ws".
            if (!path.startsWith("/")) path = "/$path"

            // The Host header comes from host, then sni, then the server host, so it is never
            // empty.
            val wsHost = queryParams["host"]?.takeIf { it.isNotBlank() }
                ?: queryParams["sni"]?.takeIf { it.isNotBlank() }
                ?: host

            // rawUri keeps the trimmed link, fragment included.
            return VlessWsConfig(
                uuid = uuid,
                host = host,
                port = port,
                path = path,
                wsHost = wsHost,
                rawUri = cleanUri
            )

        } catch (e: Exception) {
            // Any unexpected failure counts as an invalid link, so callers only ever see null.
            Log.e(TAG, "Error validating/parsing VLESS URI", e)
            return null
        }
    }

    /**
     * Converts VlessWsConfig into a complete Sing-Box JSON configuration string
     * for proxying traffic from the TUN device.
     */
    fun convertVlessToSingBoxJson(config: VlessWsConfig): String {
        // Sections refer to each other by tag ("dns-direct", "direct", "tun-in", "proxy",
        // "dns-out"), so renaming one tag means updating every place it is referenced.
        val singBoxRoot = JSONObject()

        // 1. Log configuration
        val logObj = JSONObject().apply {
            put("level", "warn")
            put("timestamp", true)
        }
        singBoxRoot.put("log", logObj)

        // 2. DNS Configuration
        val dnsObj = JSONObject()
        val dnsServers = JSONArray()
        dnsServers.put(JSONObject().apply {
            put("tag", "dns-remote")
            put("address", "udp://1.1.1.1")
            // Names the dns-direct server defined next as the resolver for this server.
            put("address_resolver", "dns-direct")
        })
        dnsServers.put(JSONObject().apply {
            put("tag", "dns-direct")
            put("address", "8.8.8.8")
            // Refers to the direct outbound added below.
            put("detour", "direct")
        })
        dnsObj.put("servers", dnsServers)
        dnsObj.put("independent_cache", true)
        singBoxRoot.put("dns", dnsObj)

        // 3. Inbounds Configuration (TUN)
        val inbounds = JSONArray()
        val tunInbound = JSONObject().apply {
            put("type", "tun")
            put("tag", "tun-in")
            put("inet4_address", "10.0.0.1/24")
            put("auto_route", true)
            put("strict_route", true)
            // Sniffing is what lets the route rule below recognise DNS traffic by protocol.
            put("sniff", true) // Sniff protocol for domain interception
        }
        inbounds.put(tunInbound)
        singBoxRoot.put("inbounds", inbounds)

        // 4. Outbounds Configuration
        val outbounds = JSONArray()
        
        // Proxy Outbound (VLESS WS over plain TCP)
        val proxyOut = JSONObject().apply {
            put("type", "vless")
            put("tag", "proxy")
            put("server", config.host)
            put("server_port", config.port)
            put("uuid", config.uuid)
            
            val transport = JSONObject().apply {
                put("type", "ws")
                put("path", config.path)
                // Always true for configs from validateAndParseVlessUri, which never leaves wsHost
                // empty.
                if (config.wsHost.isNotEmpty()) {
                    put("headers", JSONObject().apply {
                        put("Host", config.wsHost)
                    })
                }
            }
            put("transport", transport)
        }
        outbounds.put(proxyOut)

        // Direct Outbound
        val directOut = JSONObject().apply {
            put("type", "direct")
            put("tag", "direct")
        }
        outbounds.put(directOut)

        // DNS Outbound
        val dnsOut = JSONObject().apply {
            put("type", "dns")
            put("tag", "dns-out")
        }
        outbounds.put(dnsOut)

        singBoxRoot.put("outbounds", outbounds)

        // 5. Route Configuration
        val routeObj = JSONObject()
        routeObj.put("auto_detect_interface", true)
        
        val rules = JSONArray()
        // This DNS rule comes before the catch-all tun-in rule, so DNS queries from the TUN reach
        // dns-out instead of the proxy.
        rules.put(JSONObject().apply {
            put("protocol", "dns")
            put("outbound", "dns-out")
        })
        // All other traffic from the TUN goes to the proxy; the direct outbound is reached only
        // through the dns-direct server's detour.
        rules.put(JSONObject().apply {
            val inboundTags = JSONArray().apply { put("tun-in") }
            put("inbound", inboundTags)
            put("outbound", "proxy")
        })
        
        routeObj.put("rules", rules)
        singBoxRoot.put("route", routeObj)

        // Pretty-printed output is only for readability; the key order of JSONObject does not
        // affect sing-box.
        return singBoxRoot.toString(2) // 2 space indent
    }

    /**
     * Initializes and starts Sing-Box Go Mobile native stack.
     */
    fun startSingBox(context: Context, serverName: String, vlessLink: String, tunnelFd: Int) {
        // serverName is used only in this log line.
        Log.d(TAG, "Starting Sing-Box for $serverName with FD: $tunnelFd")
        
        val parsedConfig = validateAndParseVlessUri(vlessLink)
        if (parsedConfig == null) {
            Log.e(TAG, "Cannot start Sing-Box: Invalid VLESS WS URI")
            // Validation happens before stopSingBox, so a bad link leaves any running service
            // untouched.
            listener?.onStatusUpdate("DISCONNECTED", "فرمت لینک VLESS WS نامعتبر است")
            return
        }

        val singBoxJson = convertVlessToSingBoxJson(parsedConfig)
        // The UUID is the VLESS credential, so it is masked in the log
        Log.d(TAG, "Sing-Box Config JSON:\n${singBoxJson.replace(parsedConfig.uuid, "***")}")

        try {
            // Stop any existing service
            stopSingBox(context)

            // Initialize PlatformInterface implementation
            val platformInterface = object : PlatformInterface {
                // The options are ignored; each call returns the same descriptor that was passed
                // to startSingBox.
                override fun openTun(options: TunOptions?): Int {
                    Log.d(TAG, "[SING-BOX PLATFORM] openTun requested -> returning FD: $tunnelFd")
                    return tunnelFd
                }

                override fun writeLog(message: String?) {
                    Log.d("SINGBOX_NATIVE", message ?: "")
                }

                // The interface-control and protect callbacks below only log, and protect always
                // reports success.
                override fun usePlatformAutoDetectInterfaceControl(): Boolean {
                    return true
                }

                override fun autoDetectInterfaceControl(fd: Int) {
                    Log.d(TAG, "[SING-BOX PLATFORM] autoDetectInterfaceControl fd: $fd")
                }

                override fun protect(fd: Int): Boolean {
                    Log.d(TAG, "[SING-BOX PLATFORM] protect fd: $fd")
                    return true
                }
            }

            // Create new Sing-Box native boxService
            Log.i(TAG, "Instantiating real Sing-Box native engine...")
            // If either newService or start throws, the catch below closes and resets boxService,
            // resets isRunning and reports the error.
            boxService = Libbox.newService(singBoxJson, platformInterface)
            // boxService was just assigned, so the safe call only matters if that assignment is
            // changed.
            boxService?.start()

            // Set only after start() returns, so CONNECTED is never sent for a service that failed
            // to start.
            isRunning = true
            Log.i(TAG, "Sing-Box native service started successfully -> emit CONNECTED")
            listener?.onStatusUpdate("CONNECTED", "متصل شد (Sing-Box)")

        } catch (t: Throwable) {
            Log.e(TAG, "Exception starting Sing-Box native core", t)
            isRunning = false
            // Errors from close are swallowed so state is still reset and the listener still hears
            // about the failure.
            try { boxService?.close() } catch (_: Throwable) {}
            boxService = null
            listener?.onStatusUpdate("DISCONNECTED", "خطا در اجرای هسته Sing-Box: ${t.message}")
        }
    }

    /**
     * Stops the active Sing-Box task.
     */
    fun stopSingBox(context: Context) {
        Log.d(TAG, "Stopping Sing-Box connection")
        // State is cleared on both paths, but the listener is notified only when a running
        // service was closed: startSingBox stops first, and a DISCONNECTED there would end the
        // connection being made.
        try {
            // Judged by whether a service object exists rather than by isRunning.
            val wasRunning = boxService != null
            boxService?.close()
            boxService = null
            isRunning = false
            if (wasRunning) listener?.onStatusUpdate("DISCONNECTED", "قطع شد")
        } catch (e: Exception) {
            // This path catches Exception only and sends no status update.
            Log.e(TAG, "Error stopping Sing-Box native core", e)
            boxService = null
            isRunning = false
        }
    }
}
