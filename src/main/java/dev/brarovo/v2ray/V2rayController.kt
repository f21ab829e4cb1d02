/*
 * Turns a VLESS share link, or passes through a raw JSON config, into a configuration for the
 * libv2ray core, then runs the core's loop on a tunnel file descriptor supplied by the caller. One
 * singleton holds the current CoreController and a single optional listener, and all status
 * reports go through that listener. init points the core environment at the app's files directory.
 * startV2ray picks or builds the config, stops any earlier controller, creates a new one wired to
 * the shared callback handler, starts the loop and reports the result. stopV2ray halts the loop
 * and drops the controller reference.
 */
package dev.brarovo.v2ray

import android.content.Context
import android.util.Log
import java.io.File
import java.net.URI
import java.net.URLDecoder
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray
import org.json.JSONArray
import org.json.JSONObject

/**
 * Because this is an object, every caller shares the same controller and listener, so only one
 * core loop is tracked at a time.
 */
object V2rayController {
    private const val TAG = "V2rayController"
    /**
     * Holds the controller created by the latest startV2ray; it is null before the first start and
     * after a stopV2ray that completes without throwing.
     */
    private var coreController: CoreController? = null

    /**
     * Every status this object sends is one of two fixed strings, with a message that is either a
     * built-in default or text taken straight from the core.
     */
    interface V2rayListener {
        fun onStatusUpdate(status: String, message: String) // "CONNECTED" or "DISCONNECTED"
    }

    /**
     * Only one listener is kept; setListener replaces it, and each report uses a safe call, so
     * status events are dropped while it is null.
     */
    private var listener: V2rayListener? = null

    /**
     * Shared by every controller built in startV2ray, so core events from any run reach whichever
     * listener is current; each method returns 0L.
     */
    private val callbackHandler = object : CoreCallbackHandler {
        override fun startup(): Long {
            Log.d(TAG, "[CORE CALLBACK] Startup")
            return 0L
        }

        // Shutdown from the core always maps to DISCONNECTED with a fixed message, whatever caused
        // it.
        override fun shutdown(): Long {
            Log.d(TAG, "[CORE CALLBACK] Shutdown")
            listener?.onStatusUpdate("DISCONNECTED", "خاموش شد")
            return 0L
        }

        override fun onEmitStatus(status: Long, message: String?): Long {
            Log.i("V2rayController", "[XRAY CORE] Status Code: $status, Message: $message")

            // A null message becomes empty so the keyword checks below and ifBlank still work.
            val msg = message ?: ""

            // Status is classified by case-insensitive substring, not by the numeric code: "Core
            // STOPPED" contains "stop" and gives DISCONNECTED, while any other text, including an
            // empty message, gives CONNECTED with a default message when blank.
            if (msg.contains("stop", ignoreCase = true) ||
                msg.contains("failed", ignoreCase = true) ||
                msg.contains("error", ignoreCase = true)
            ) {
                listener?.onStatusUpdate("DISCONNECTED", msg.ifBlank { "قطع شد" })
            } else {
                listener?.onStatusUpdate("CONNECTED", msg.ifBlank { "متصل شد" })
            }

            return 0L
        }
    }

    /**
     * Passes the absolute files directory and an empty second argument to initCoreEnv; any
     * exception is logged and swallowed, so the caller gets no failure signal.
     */
    fun init(context: Context, icon: Int, appName: String) {
        Log.d(TAG, "Initializing libv2ray for $appName")
        try {
            val filesDir = context.filesDir
            Log.d("XRAY_ENV", "filesDir=${filesDir.absolutePath}")
            Libv2ray.initCoreEnv(filesDir.absolutePath, "")
            Log.i(TAG, "libv2ray environment initialized at ${filesDir.absolutePath} with assets path")
        } catch (e: Exception) {
            Log.e(TAG, "libv2ray initialization error", e)
        }
    }

    fun setListener(l: V2rayListener?) {
        listener = l
    }

    private fun convertVlessToXrayJson(uriStr: String): String? {
        Log.d(TAG, "Converting VLESS URI")

        return try {
            val cleanUri = uriStr.trim().split("#").first().trim()

            var uuid = ""
            var host = ""
            var port = 443
            var query = ""

            try {
                // java.net.URI can leave host null for authorities it cannot parse as a server
                // name, which falls through to the manual parsing below.
                val uri = URI(cleanUri)
                uuid = uri.userInfo ?: ""
                host = uri.host ?: ""
                // URI reports -1 when the link has no port, which maps to 443.
                port = if (uri.port != -1) uri.port else 443
                query = uri.query ?: ""
            } catch (e: Exception) {
                Log.w(TAG, "URI constructor failed, using fallback string parsing", e)
            }

            // Fallback for links that java.net.URI cannot parse
            if (uuid.isEmpty() || host.isEmpty()) {
                val schemeInfo = cleanUri.removePrefix("vless://")
                val parts = schemeInfo.split("?", limit = 2)
                val userInfoHostPort = parts[0]
                query = if (parts.size > 1) parts[1] else ""

                val userAndHost = userInfoHostPort.split("@", limit = 2)
                if (userAndHost.size == 2) {
                    uuid = userAndHost[0]
                    // A path after the address ("host:443/?type=ws") is not part of host or port.
                    val hostAndPort = userAndHost[1].substringBefore("/")
                    if (hostAndPort.contains(":")) {
                        host = hostAndPort.substringBefore(":")
                        // A port that is not a number, as in "host:abc", falls back to 443 instead
                        // of failing.
                        port = hostAndPort.substringAfter(":").toIntOrNull() ?: 443
                    } else {
                        host = hostAndPort
                        port = 443
                    }
                }
            }

            if (uuid.isEmpty() || host.isEmpty()) {
                Log.e(TAG, "Failed to extract UUID or host from VLESS URI")
                return null
            }

            // Pairs without '=' are skipped, a repeated key keeps its last value, and each value
            // is URL-decoded as UTF-8 unless decoding throws, in which case the raw text is kept.
            val params = mutableMapOf<String, String>()
            query.split("&").filter { it.contains("=") }.forEach { pair ->
                val split = pair.split("=", limit = 2)
                val key = split[0].trim()
                val value = if (split.size > 1) {
                    try {
                        URLDecoder.decode(split[1], "UTF-8")
                    } catch (e: Exception) {
                        split[1]
                    }
                } else ""
                params[key] = value
            }

            val network =
                params["type"]?.takeIf { it.isNotBlank() } ?: "tcp"

            // Anything after a '#' or '?' inside the value is cut off, so "reality#x" becomes
            // "reality"; the comparison below is exact and case-sensitive.
            val security =
                (params["security"]?.takeIf { it.isNotBlank() } ?: "none")
                    .split("#")[0]
                    .split("?")[0]
                    .trim()

            // With no sni parameter the server address itself is used as the TLS or REALITY server
            // name.
            val rawSni =
                params["sni"]?.takeIf { it.isNotBlank() } ?: host

            val rawPath =
                params["path"]?.takeIf { it.isNotBlank() } ?: "/"

            // A path without a leading slash gets one, so "ws" becomes "/ws"; an absent or blank
            // path becomes "/".
            val path =
                if (rawPath.startsWith("/")) rawPath else "/$rawPath"

            val serviceName =
                params["serviceName"] ?: ""

            val pbk =
                params["pbk"] ?: ""

            val sid =
                params["sid"] ?: ""

            val fp =
                params["fp"]?.takeIf { it.isNotBlank() } ?: "chrome"

            val root = JSONObject()

            // Log level and DNS servers are fixed and do not depend on the link.
            root.put(
                "log", JSONObject().put(
                    "loglevel",
                    "debug"
                )
            )

            root.put(
                "dns",
                JSONObject().put(
                    "servers",
                    JSONArray().put("1.1.1.1").put("8.8.8.8")
                )
            )

            // A single tun inbound is defined; its tag "tun-in" is what the second routing rule
            // matches.
            root.put(
                "inbounds",
                JSONArray().put(
                    JSONObject()
                        .put("protocol", "tun")
                        .put("tag", "tun-in")
                        .put(
                            "settings",
                            JSONObject()
                                .put("stack", "gvisor")
                                .put("mtu", 1500)
                                .put(
                                    "address",
                                    JSONArray().put("10.0.0.1/24")
                                )
                                .put("name", "tun0")
                                .put(
                                    "gateway",
                                    JSONArray().put("10.0.0.1")
                                )
                                .put(
                                    "autoSystemRoutingTable",
                                    JSONArray()
                                )
                                .put(
                                    "autoOutboundsInterface",
                                    ""
                                )
                        )
                        .put(
                            "sniffing",
                            JSONObject()
                                .put("enabled", true)
                                .put(
                                    "destOverride",
                                    JSONArray()
                                        .put("http")
                                        .put("tls")
                                )
                        )
                )
            )

            // Outbound tags "dns-out" and "proxy" are the targets named by the routing rules
            // below, so renaming a tag here requires the same change there.
            root.put(
                "outbounds",
                JSONArray()
                    .put(
                        JSONObject()
                            .put("protocol", "dns")
                            .put("tag", "dns-out")
                    )
                    .put(
                        JSONObject()
                            .put("protocol", "vless")
                            .put("tag", "proxy")
                            .put(
                                "settings",
                                JSONObject()
                                    .put(
                                        "vnext",
                                        JSONArray().put(
                                            JSONObject()
                                                .put("address", host)
                                                .put("port", port)
                                                .put(
                                                    "users",
                                                    JSONArray().put(
                                                        JSONObject()
                                                            .put("id", uuid)
                                                            .put("encryption", "none")
                                                    )
                                                )
                                        )
                                    )
                            )
                            .put(
                                "streamSettings",
                                JSONObject()
                                    .put("network", network)
                                    .put("security", security)
                                    .put(
                                        "sockopt",
                                        JSONObject()
                                            .put("mark", 255)
                                            .put("tcpFastOpen", true)
                                    )
                                    .apply {
                                        // Only "tls" adds tlsSettings and only "reality" adds
                                        // realitySettings; "none" or any other value adds neither
                                        // block.
                                        when (security) {
                                            "tls" -> put(
                                                "tlsSettings",
                                                JSONObject()
                                                    .put("serverName", rawSni)
                                                    .put("allowInsecure", false)
                                            )
                                            "reality" -> put(
                                                "realitySettings",
                                                JSONObject()
                                                    .put("serverName", rawSni)
                                                    .put("publicKey", pbk)
                                                    .put("shortId", sid)
                                                    .put("fingerprint", fp)
                                                    .put("spiderX", "")
                                            )
                                        }
                                        // Host header precedence is the host parameter, then sni,
                                        // then the server address; the same value feeds the ws
                                        // header and the h2 host list.
                                        val wsHost = params["host"]?.takeIf { it.isNotBlank() }
                                            ?: params["sni"]?.takeIf { it.isNotBlank() }
                                            ?: host
                                        // Only ws, grpc and h2 get a transport block; tcp and any
                                        // other network value are written with no extra settings.
                                        when (network) {
                                            "ws" -> put(
                                                "wsSettings",
                                                JSONObject()
                                                    .put("path", path)
                                                    .put(
                                                        "headers",
                                                        JSONObject().put("Host", wsHost)
                                                    )
                                            )
                                            "grpc" -> put(
                                                "grpcSettings",
                                                JSONObject()
                                                    .put("serviceName", serviceName)
                                                    .put("multiMode", false)
                                            )
                                            "h2" -> put(
                                                "httpSettings",
                                                JSONObject()
                                                    .put("path", path)
                                                    .put("host", JSONArray().put(wsHost))
                                            )
                                        }
                                    }
                            )
                    )
                    .put(
                        JSONObject()
                            .put("protocol", "freedom")
                            .put("tag", "direct")
                            .put(
                                "streamSettings",
                                JSONObject()
                                    .put(
                                        "sockopt",
                                        JSONObject().put("mark", 255)
                                    )
                            )
                    )
            )

            // Rules are checked in order: traffic on port 53 goes to dns-out first, then all
            // traffic from the tun inbound and finally any port go to the proxy outbound.
            root.put(
                "routing",
                JSONObject()
                    .put("domainStrategy", "IPIfNonMatch")
                    .put(
                        "rules",
                        JSONArray()
                            .put(
                                JSONObject()
                                    .put("type", "field")
                                    .put("port", "53")
                                    .put("outboundTag", "dns-out")
                            )
                            .put(
                                JSONObject()
                                    .put("type", "field")
                                    .put(
                                        "inboundTag",
                                        JSONArray().put("tun-in")
                                    )
                                    .put("outboundTag", "proxy")
                            )
                            .put(
                                JSONObject()
                                    .put("type", "field")
                                    .put("port", "0-65535")
                                    .put("outboundTag", "proxy")
                            )
                    )
            )

            // Serialized with an indent of two spaces.
            root.toString(2)

        } catch (e: Exception) {
            Log.e(TAG, "Error parsing VLESS URI", e)
            null
        }
    }

    /**
     * The link is only checked by its first non-blank character, so JSON input is passed to the
     * core unvalidated; any other prefix reports DISCONNECTED and returns before any controller is
     * touched.
     */
    fun startV2ray(context: Context, serverName: String, vlessLink: String, tunnelFd: Int, options: Any?) {
        Log.d(TAG, "Starting Vless connection to $serverName")
        Log.d(TAG, "Tunnel FD: $tunnelFd")

        val configJson = when {
            vlessLink.trim().startsWith("{") -> {
                // The untrimmed text is passed on; only the prefix test uses the trimmed form.
                vlessLink
            }
            vlessLink.trim().startsWith("vless://") -> {
                // When conversion yields null, the return inside run exits startV2ray, leaving any
                // running controller as it was.
                convertVlessToXrayJson(vlessLink) ?: run {
                    Log.e(TAG, "Failed to convert VLESS URI to JSON")
                    listener?.onStatusUpdate("DISCONNECTED", "فرمت لینک Vless نامعتبر است")
                    return
                }
            }
            else -> {
                Log.e(TAG, "Invalid Config format! Link must start with vless:// or JSON {")
                listener?.onStatusUpdate("DISCONNECTED", "فرمت تنظیمات معتبر نیست")
                return
            }
        }

        try {
            // Stopping first means an earlier loop is halted and its reference cleared before the
            // new controller replaces it.
            stopV2ray(context)

            coreController = Libv2ray.newCoreController(callbackHandler)
            coreController?.let {
                val version = Libv2ray.checkVersionX()
                Log.d("XRAY_VERSION", version)
                // Lists the files directory for the log; a null listing is logged as "EMPTY".
                val files = File(context.filesDir, "").listFiles()
                val fileList = files?.joinToString { it.name } ?: "EMPTY"
                Log.d("XRAY_FILES", fileList)

                Log.d("XRAY_CONFIG_FINAL", "length=${configJson.length}")
                Log.i(TAG, "Starting Xray Core Loop...")
                Log.d(TAG, "Xray Config JSON: ${configJson.length} chars")

                // After startLoop, isRunning decides the reported status; the core may also report
                // through onEmitStatus, so the listener can receive more than one status for a
                // single start.
                it.startLoop(configJson, tunnelFd)
                Log.i(TAG, "it.isRunning: ${it.isRunning}")
                Log.i(TAG, "tunnelFd: $tunnelFd")
                Log.i(TAG, "START_LOOP_RETURNED")

                if (it.isRunning) {
                    Log.i(TAG, "Xray core loop running -> emit CONNECTED")
                    listener?.onStatusUpdate("CONNECTED", "متصل شد")
                } else {
                    Log.e(TAG, "Xray core loop failed to start")
                    listener?.onStatusUpdate("DISCONNECTED", "خطا در اجرای هسته Vless")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "EXCEPTION_DURING_START_LOOP", e)
            listener?.onStatusUpdate("DISCONNECTED", "خطا: ${e.message}")
        }
    }

    /**
     * The loop is stopped only if it is running; the reference is then cleared either way, except
     * when stopLoop throws, because the assignment is skipped and the old controller stays set.
     */
    fun stopV2ray(context: Context) {
        Log.d(TAG, "Stopping Vless connection")
        try {
            coreController?.let {
                if (it.isRunning) {
                    it.stopLoop()
                    Log.d(TAG, "Core loop stopped")
                }
            }
            coreController = null
        } catch (e: Exception) {
            Log.e(TAG, "Failed to stop Xray core loop", e)
        }
    }
}
