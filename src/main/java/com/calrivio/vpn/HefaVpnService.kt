/*
 * Runs the device VPN as an Android VpnService that starts one of three tunnel engines (a native
 * OpenVPN thread, Sing-Box or Xray) from a config string passed by intent. onStartCommand picks
 * the engine from the config's prefix. Each flow posts the foreground notification, stops any
 * earlier engine and, for Vless, builds a TUN interface whose descriptor goes to the engine.
 * Status changes go through updateStatus: under statusLock it bumps statusGeneration on every
 * entry into CONNECTED or DISCONNECTED, then drives the backend report, the heartbeat, the
 * notification timer and a local broadcast. Chat polling, token checks, heartbeat and offline
 * retry all run as coroutines in serviceScope, which onDestroy cancels.
 */
package com.calrivio.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import dev.brarovo.v2ray.SingBoxController
import dev.brarovo.v2ray.V2rayController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.net.URI

class HefaVpnService : VpnService() {

    private val TAG = "HefaVpnService"
    /**
     * Built on a plain Job, not a SupervisorJob, so an uncaught exception in any launched child
     * cancels the scope and every other loop in it. The loops below catch Exception inside their
     * bodies, which keeps a single failed request from ending them.
     */
    internal val serviceScope = CoroutineScope(Dispatchers.Main + Job())
    private var chatCheckJob: Job? = null
    private var vpnThread: Thread? = null
    /**
     * TUN descriptor owned by the Sing-Box and Xray flows; the OpenVPN flow never sets it. It is
     * closed before each new Vless flow, on every stop and in onDestroy, so at most one TUN is
     * held at a time.
     */
    private var vlessPfd: ParcelFileDescriptor? = null
    private var connectivityManager: ConnectivityManager? = null

    /**
     * Registered as the default-network callback. onLost runs when the default network goes away
     * without a replacement. The check skips it while a user stop is in progress, so a deliberate
     * disconnect is not shown as "Network Error". Otherwise updateStatus records the DISCONNECTED
     * transition and sends the offline report, and stopVpnInternal(false) tears down without
     * reporting a second time.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onLost(network: Network) {
            super.onLost(network)
            if (isStoppingByUser) {
                Log.d(TAG, "[NETWORK] Network lost during user disconnect, ignoring")
                return
            }
            Log.w(TAG, "[NETWORK] Network connection lost completely")
            updateStatus("DISCONNECTED", "Network Error")
            stopVpnInternal(false)
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "[VPN] Service onCreate")
        createNotificationChannel()
        // Chat polling starts with the service, not with a connection, and runs until onDestroy
        // cancels it.
        startChatMonitoring()
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        try {
            connectivityManager?.registerDefaultNetworkCallback(networkCallback)
        } catch (e: Exception) {
            Log.e(TAG, "[NETWORK] Failed to register network callback", e)
        }
    }

    /**
     * Runs the check at once and then every 30 s on the IO dispatcher. The delay sits outside the
     * try, so cancellation still ends the loop while check errors are only logged.
     */
    private fun startChatMonitoring() {
        chatCheckJob?.cancel()
        chatCheckJob = serviceScope.launch(Dispatchers.IO) {
            while (isActive) {
                try {
                    ChatNotificationHelper.checkAndShowNotifications(applicationContext)
                } catch (e: Exception) {
                    android.util.Log.e("HefaVpnService", "HefaVpnService chat monitoring error", e)
                }
                delay(30000)
            }
        }
    }

    /**
     * Created on first use by either the token check or a status report.
     */
    private val apiService: ApiService by lazy { ApiService.create() }

    private var tokenCheckJob: Job? = null

    /**
     * startNotificationTimer calls this on every CONNECTED update, and each call cancels the
     * previous loop. Repeated CONNECTED updates therefore push the first check back by another 15
     * s. After that, checks run at 15 s, 45 s, 75 s and so on.
     */
    private fun startTokenCheckTimer() {
        tokenCheckJob?.cancel()
        tokenCheckJob = serviceScope.launch(Dispatchers.IO) {
            // Wait for 15s after connection before first check
            delay(15000)
            while (isActive) {
                try {
                    // Reads the volatile lastStatus without statusLock. The profile call only
                    // happens while connected and only with a non-empty token.
                    if (lastStatus == "CONNECTED") {
                        val token = AppPreferences.getToken(this@HefaVpnService)
                        if (token.isNotEmpty()) {
                            val response = apiService.getUserProfile("Bearer $token")
                            // Only a 401 or 403 ends the session: TokenExpiryHandler runs on the
                            // main thread and the loop stops. Any other error code or exception
                            // leads to another try 30 s later.
                            if (!response.isSuccessful && (response.code() == 401 || response.code() == 403)) {
                                Log.w(TAG, "[SECURITY] Token invalidated while connected. Kicking out.")
                                withContext(Dispatchers.Main) {
                                    TokenExpiryHandler(this@HefaVpnService).run()
                                }
                                break
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "[SECURITY] Token check network error", e)
                }
                delay(30000)
            }
        }
    }

    /**
     * Serialises backend reports so that at most one request is in flight at a time, and guards
     * the two fields below. statusLock is held only for short reads inside it, because a JVM
     * monitor cannot be held across the suspending network call.
     */
    private val statusReportMutex = Mutex()
    /**
     * Last status that could not be delivered, because of a blank token, a failed response or an
     * exception. It is cleared only by a successful report. The heartbeat sends it in place of
     * "online", and the offline retry runs only while it equals "offline".
     */
    private var pendingStatusReport: String? = null
    /**
     * Last status the backend accepted; used together with pendingStatusReport to drop repeated
     * reports.
     */
    private var lastReportedVpnStatus: String? = null

    /**
     * deviceId is read on the calling thread, and the report runs in a new IO coroutine under
     * statusReportMutex. Gates run in this order: the generation must match, the status must agree
     * with lastStatus, the token must not be blank, and the report must not be a duplicate. Only
     * then is the request made, and the generation is checked again afterwards. Example: an
     * "online" report for generation 1 holds the mutex while the user disconnects (generation 2).
     * Its late response is ignored, so lastReportedVpnStatus never becomes "online", and the
     * queued "offline" for generation 2 then runs.
     */
    private fun reportVpnStatusToBackend(status: String, generation: Long) {
        val deviceId = AppPreferences.getDeviceId(this)
        serviceScope.launch(Dispatchers.IO) {
            statusReportMutex.withLock {
                val currentGen = synchronized(statusLock) { statusGeneration }
                val lastStatusNow = synchronized(statusLock) { lastStatus }
                
                // Ensure status report matches current generation
                if (generation != currentGen) {
                    Log.w(TAG, "[VPN_STATUS] Suppressed stale '$status' report (gen $generation != current $currentGen)")
                    return@withLock
                }

                // Double-check: offline/online reports must not contradict lastStatus
                if (status == "online" && lastStatusNow != "CONNECTED") {
                    Log.w(TAG, "[VPN_STATUS] Suppressed stale 'online' report because lastStatus is $lastStatusNow")
                    return@withLock
                }

                // Only CONNECTED blocks an "offline" report. One sent while lastStatus is
                // CONNECTING still goes through.
                if (status == "offline" && lastStatusNow == "CONNECTED") {
                    Log.w(TAG, "[VPN_STATUS] Suppressed stale 'offline' report because lastStatus is $lastStatusNow")
                    return@withLock
                }

                val token = AppPreferences.getToken(this@HefaVpnService)
                // With no token the status is kept as pending. Only an "offline" status also gets
                // the 20 s retry loop.
                if (token.isBlank()) {
                    Log.w(TAG, "[VPN_STATUS] Token is blank while reporting '$status' (gen $generation). Recording pending report.")
                    pendingStatusReport = status
                    scheduleOfflineRetryIfNeeded(status, generation)
                    return@withLock
                }

                // Deduplication: skip if same status already reported and nothing pending
                if (status == lastReportedVpnStatus && pendingStatusReport == null) {
                    Log.d(TAG, "[VPN_STATUS] Suppressed duplicate '$status' report")
                    return@withLock
                }

                Log.d(TAG, "[VPN_STATUS] Reporting status '$status' (gen $generation) to backend for device $deviceId...")
                try {
                    val response = apiService.reportVpnStatus("Bearer $token", VpnStatusRequest(deviceId, status))
                    
                    // Check generation again after suspend before mutating state
                    val genAfterResponse = synchronized(statusLock) { statusGeneration }
                    if (generation != genAfterResponse) {
                        Log.w(TAG, "[VPN_STATUS] Ignored network response for status '$status' (gen $generation != current $genAfterResponse)")
                        return@withLock
                    }

                    if (response.isSuccessful && response.body()?.success == true) {
                        Log.d(TAG, "[VPN_STATUS] Successfully reported status '$status' to backend")
                        lastReportedVpnStatus = status
                        pendingStatusReport = null
                    } else {
                        val code = response.code()
                        // Reading errorBody consumes the stream, so it is read only once, for this
                        // log line.
                        val errorBody = response.errorBody()?.string() ?: ""
                        Log.e(TAG, "[VPN_STATUS] Failed to report status '$status'. Code: $code, Body: $errorBody")
                        pendingStatusReport = status
                        scheduleOfflineRetryIfNeeded(status, generation)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "[VPN_STATUS] Network exception reporting status '$status': ${e.message}")
                    pendingStatusReport = status
                    scheduleOfflineRetryIfNeeded(status, generation)
                }
            }
        }
    }

    private var offlineRetryJob: Job? = null
    /**
     * Only failed "offline" reports for the still-current generation get a retry timer. A failed
     * "online" report is retried by the heartbeat instead.
     */
    private fun scheduleOfflineRetryIfNeeded(status: String, generation: Long) {
        if (status == "offline") {
            val currentGen = synchronized(statusLock) { statusGeneration }
            if (generation == currentGen) {
                startOfflineRetryTimer(generation)
            }
        }
    }

    /**
     * Keeps a single retry loop: the function returns while one is active. Every 20 s it checks,
     * under the mutex, that the generation is unchanged, that lastStatus is DISCONNECTED and that
     * "offline" is still pending. If all hold, it launches a fresh report; otherwise the loop
     * ends. A successful retry clears the pending status, so the next pass stops.
     */
    private fun startOfflineRetryTimer(generation: Long) {
        if (offlineRetryJob?.isActive == true) return
        offlineRetryJob = serviceScope.launch(Dispatchers.IO) {
            while (isActive) {
                delay(20000) // Retry every 20 seconds
                // The check is done under the mutex so it sees pendingStatusReport as the last
                // finished report left it. The report itself is launched outside, because
                // reportVpnStatusToBackend takes the same mutex.
                val (shouldRetry, pending) = statusReportMutex.withLock {
                    val currentGen = synchronized(statusLock) { statusGeneration }
                    val lastStatusNow = synchronized(statusLock) { lastStatus }
                    val sameGen = generation == currentGen && lastStatusNow == "DISCONNECTED"
                    val p = pendingStatusReport
                    Pair(sameGen && p == "offline", p)
                }

                if (shouldRetry && pending != null) {
                    Log.d(TAG, "[VPN_STATUS] Retrying offline report (gen $generation)...")
                    reportVpnStatusToBackend("offline", generation)
                } else {
                    break
                }
            }
        }
    }

    private var vpnStatusHeartbeatJob: Job? = null
    /**
     * Restarted at each new CONNECTED generation. Every 60 s it sends the pending status, or
     * "online" when nothing is pending, and it ends once the generation changes or lastStatus
     * leaves CONNECTED. updateStatus also cancels it on the DISCONNECTED transition.
     */
    private fun startVpnStatusHeartbeatTimer(generation: Long) {
        vpnStatusHeartbeatJob?.cancel()
        vpnStatusHeartbeatJob = serviceScope.launch(Dispatchers.IO) {
            while (isActive) {
                delay(60000) // Heartbeat report every 60 seconds
                val (shouldReport, statusToReport) = statusReportMutex.withLock {
                    val currentGen = synchronized(statusLock) { statusGeneration }
                    val lastStatusNow = synchronized(statusLock) { lastStatus }
                    val sameGen = generation == currentGen && lastStatusNow == "CONNECTED"
                    Pair(sameGen, pendingStatusReport ?: "online")
                }
                
                if (shouldReport) {
                    reportVpnStatusToBackend(statusToReport, generation)
                } else {
                    break
                }
            }
        }
    }

    /**
     * Companion state is static. It is shared with other classes in the process and outlives a
     * single service instance, so a START_STICKY recreation in the same process still sees it.
     */
    companion object {
        const val ACTION_START_VPN = "com.calrivio.vpn.START"
        const val ACTION_STOP_VPN = "com.calrivio.vpn.STOP"
        const val ACTION_RECOVER_VPN = "com.calrivio.vpn.RECOVER"
        const val ACTION_REFRESH_NOTIFICATION = "com.calrivio.vpn.REFRESH"
        const val ACTION_VPN_STATUS = "com.calrivio.vpn.STATUS"
        const val EXTRA_STATUS = "status"
        const val EXTRA_MESSAGE = "message"
        
        // Thread-safe status storage
        val statusLock = Any()
        
        @Volatile
        var lastStatus: String = "DISCONNECTED" 
        /**
         * Zero means no running timer. It is set on the first CONNECTED and reset on DISCONNECTED.
         */
        var connectionStartTime: Long = 0L
        var isAppVisible: Boolean = false
        var isSupportVisible: Boolean = false
        
        // Session state persistence for START_STICKY restarts
        var savedUsername: String = ""
        var savedPassword: String = ""
        var savedConfig: String = ""
        var savedServerIp: String = ""
        /**
         * -1 means no server. onStartCommand overwrites it only when the intent carries a
         * server_id other than -1.
         */
        var savedServerId: Int = -1

        /**
         * Set by the stop action, by stopVpnInternal(true) and by onRevoke. Cleared when any flow
         * starts and by clearSession. networkCallback reads it to ignore losses caused by a user
         * stop.
         */
        var isStoppingByUser: Boolean = false

        /**
         * Resets the session fields and lastStatus under statusLock. It does not stop any engine,
         * change statusGeneration, report to the backend or broadcast.
         */
        fun clearSession() {
            synchronized(statusLock) {
                lastStatus = "DISCONNECTED"
                connectionStartTime = 0L
                savedUsername = ""
                savedPassword = ""
                savedConfig = ""
                savedServerIp = ""
                savedServerId = -1
                isStoppingByUser = false
                isAppVisible = false
            }
        }

        private const val CHANNEL_ID = "vpn_status_channel"
        private const val NOTIFICATION_ID = 101
    }

    /**
     * Dispatches on the intent action. A null intent, which the system passes when it recreates a
     * START_STICKY service, falls through to the extras path. There its config is empty, so it
     * ends as DISCONNECTED with START_NOT_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP_VPN -> {
                Log.d(TAG, "[CONNECTION] Action: STOP_VPN")
                isStoppingByUser = true
                stopVpnInternal(true)
                return START_NOT_STICKY
            }
            // stopVpnInternal(false) writes lastStatus directly, so this stop sends no broadcast
            // and no offline report, yet it still removes the notification and calls stopSelf.
            ACTION_RECOVER_VPN -> {
                // Tear down the current engine without a user-stop status report
                Log.d(TAG, "[RECOVERY] Action: RECOVER_VPN")
                stopVpnInternal(false)
                return START_NOT_STICKY
            }
            ACTION_REFRESH_NOTIFICATION -> {
                Log.d(TAG, "[NOTIFICATION] Refreshing notification (isAppVisible: $isAppVisible)")
                // Re-renders with the current lastStatus, for example after isAppVisible changes.
                updateNotification(lastStatus, "")
                return START_NOT_STICKY
            }
            // Sent by the notification button while disconnected. It restarts from the saved
            // session using the same prefix test; with an empty savedConfig nothing starts, but
            // START_STICKY is still returned.
            ACTION_START_VPN -> {
                // Reconnect using the saved session
                Log.d(TAG, "[CONNECTION] Action: START_VPN (Sticky)")
                if (savedConfig.isNotEmpty()) {
                    val isVless = savedConfig.trim().startsWith("vless://") || savedConfig.trim().startsWith("{")
                    if (isVless) {
                        startVlessFlow(savedConfig)
                    } else {
                        startVpnFlow(savedConfig, savedUsername, savedPassword)
                    }
                }
                return START_STICKY
            }
        }

        // Missing extras become empty strings, and a missing server_id becomes -1.
        val config = intent?.getStringExtra("config") ?: ""
        val user = intent?.getStringExtra("user") ?: ""
        val pass = intent?.getStringExtra("pass") ?: ""
        val serverId = intent?.getIntExtra("server_id", -1) ?: -1
        
        if (serverId != -1) {
            savedServerId = serverId
        }

        if (config.isEmpty()) {
            Log.w(TAG, "[CONNECTION] Config content is empty, cannot start")
            updateStatus("DISCONNECTED", "تنظیمات یافت نشد")
            return START_NOT_STICKY
        }

        val trimmedConfig = config.trim()
        val isVless = trimmedConfig.startsWith("vless://") || trimmedConfig.startsWith("{")

        // The session is saved before the flow starts, so the notification's START action and a
        // sticky restart can reuse it.
        savedUsername = user
        savedPassword = pass
        savedConfig = config

        if (isVless) {
            // ── VLESS/XRAY ENGINE FLOW ──
            Log.d("VPN_CONFIG", "Starting Vless/Xray Core Engine")
            // savedServerIp is for display and may hold the placeholder "Vless Server" when no
            // host can be parsed.
            savedServerIp = extractVlessServerIp(config)
            startVlessFlow(config)
        } else {
            // ── OPENVPN NATIVE ENGINE FLOW ──
            savedServerIp = extractServerIp(config)
            Log.d("VPN_CONFIG", "Starting OpenVPN")
            startVpnFlow(config, user, pass)
        }

        return START_STICKY
    }

    private fun extractVlessServerIp(config: String): String {
        var serverIp = "Vless Server"
        val trimmed = config.trim()
        try {
            if (trimmed.startsWith("vless://")) {
                // Remove fragment and parse host
                val withoutFragment = trimmed.split("#")[0].trim()
                val uri = URI(withoutFragment)
                serverIp = uri.host ?: "Vless Server"
            } else if (trimmed.startsWith("{")) {
                // Parse JSON
                val json = JSONObject(trimmed)
                val outbounds = json.optJSONArray("outbounds")
                var addr = ""
                if (outbounds != null) {
                    for (i in 0 until outbounds.length()) {
                        val outbound = outbounds.optJSONObject(i)
                        if (outbound != null && (outbound.optString("tag") == "proxy" || outbound.optString("protocol") == "vless")) {
                            val settings = outbound.optJSONObject("settings")
                            val vnext = settings?.optJSONArray("vnext")
                            // optString returns "" for a missing key, so a missing address simply
                            // keeps the search going.
                            addr = vnext?.optJSONObject(0)?.optString("address") ?: ""
                            if (addr.isNotEmpty()) break
                        }
                    }
                }
                if (addr.isEmpty() && outbounds != null && outbounds.length() > 0) {
                    val firstOutbound = outbounds.optJSONObject(0)
                    val settings = firstOutbound?.optJSONObject("settings")
                    addr = settings?.optJSONArray("vnext")?.optJSONObject(0)?.optString("address") ?: ""
                }
                if (addr.isNotEmpty()) serverIp = addr
            }
        } catch (e: Exception) {
            // Ignore
        }
        return serverIp
    }

    private fun normalizeVlessWsLink(vlessLink: String): String {
        var modifiedLink = vlessLink.trim()
        if (modifiedLink.contains("ws.relay-host.example") || (modifiedLink.contains("type=ws") && modifiedLink.contains("2052"))) {
            modifiedLink = modifiedLink.replace(":2052", ":2053").replace("security=none", "security=tls")
            if (!modifiedLink.contains("sni=")) {
                modifiedLink = modifiedLink.replace("type=ws", "type=ws&sni=ws.relay-host.example")
            }
            Log.d("VPN_CONFIG", "Normalized VLESS WS Link to HTTPS port 2053 with TLS")
        }
        return modifiedLink
    }

    private fun startVlessFlow(vlessLink: String) {
        val modifiedLink = normalizeVlessWsLink(vlessLink)
        // A non-null parse result sends the Sing-Box engine the config's rawUri. Null sends the
        // normalized link itself to Xray.
        val singBoxConfig = SingBoxController.validateAndParseVlessUri(modifiedLink)
        if (singBoxConfig != null) {
            Log.d(TAG, "[VLESS] Routing URI to Sing-Box Engine (WS without TLS)")
            startSingBoxFlow(singBoxConfig)
        } else {
            Log.d(TAG, "[VLESS] Routing URI to Xray Core Engine (TLS port 2053 / Reality)")
            startXrayVlessFlow(modifiedLink)
        }
    }

    /**
     * Launched on the main dispatcher. startForeground comes first, so the service is in the
     * foreground before the slower teardown and TUN setup. All three engines are then stopped and
     * the old TUN closed, so only one engine holds a tunnel.
     */
    private fun startSingBoxFlow(config: SingBoxController.VlessWsConfig) {
        serviceScope.launch {
            isStoppingByUser = false
            updateStatus("CONNECTING", "در حال برقراری امن Vless (Sing-Box)...")

            // 1- Start Foreground Service immediately
            try {
                val initialNotification = buildNotification("🟠 در حال برقراری اتصال Vless...", "Rad VPN")
                // From API 34 the call must name the foreground service type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(NOTIFICATION_ID, initialNotification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
                } else {
                    startForeground(NOTIFICATION_ID, initialNotification)
                }
            } catch (e: Exception) {
                Log.e(TAG, "[SING-BOX] startForeground failed", e)
            }

            try {
                // 2- Stop any previous connections
                NativeVPN.stopVPN()
                V2rayController.stopV2ray(this@HefaVpnService)
                SingBoxController.stopSingBox(this@HefaVpnService)
                try { vlessPfd?.close() } catch (_: Exception) {}
                vlessPfd = null

                // 3- Establish VPN Interface
                Log.d(TAG, "[SING-BOX] Configuring TUN interface")
                val builder = newBuilder()
                builder.addAddress("10.0.0.2", 24)
                builder.addRoute("0.0.0.0", 0)
                try {
                    builder.addDisallowedApplication(packageName)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to addDisallowedApplication", e)
                }
                // Two public DNS resolvers; lookups from apps inside the tunnel use these servers.
                builder.addDnsServer("8.8.8.8")
                builder.addDnsServer("1.1.1.1")
                builder.setSession("HefaSingBox")
                builder.setMtu(1500)

                // establish returns null when the app is not prepared for VPN use or its
                // permission was revoked.
                val pfd = builder.establish()
                if (pfd == null) {
                    Log.e(TAG, "[SING-BOX] Failed to establish TUN interface")
                    updateStatus("DISCONNECTED", "خطا در ایجاد کارت شبکه مجازی")
                    stopForeground(true)
                    stopSelf()
                    return@launch
                }

                // The raw fd number goes to the engine, while vlessPfd keeps ownership so the stop
                // paths can close it.
                vlessPfd = pfd
                val fd = pfd.fd
                Log.d(TAG, "[SING-BOX] TUN interface created with fd: $fd")

                // 4- Set listener and start Sing-Box
                SingBoxController.setListener(SingBoxStatusListener(this@HefaVpnService))
                SingBoxController.startSingBox(this@HefaVpnService, "Vless Server", config.rawUri, fd)

            } catch (e: Exception) {
                Log.e(TAG, "[SING-BOX] Error in flow: ${e.message}")
                updateStatus("DISCONNECTED", "خطا در هسته Sing-Box: ${e.message}")
                // The TUN may already be established; left open it would hold the device's traffic.
                try { vlessPfd?.close() } catch (_: Exception) {}
                vlessPfd = null
                stopForeground(true)
                stopSelf()
            }
        }
    }

    /**
     * Same steps as the Sing-Box flow, but under a different session name, and Xray receives the
     * normalized link string itself rather than a parsed config.
     */
    private fun startXrayVlessFlow(vlessLink: String) {
        serviceScope.launch {
            isStoppingByUser = false
            updateStatus("CONNECTING", "در حال برقراری امن Vless...")

            // 1- Start Foreground Service immediately
            try {
                val initialNotification = buildNotification("🟠 در حال برقراری اتصال Vless...", "Rad VPN")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(NOTIFICATION_ID, initialNotification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
                } else {
                    startForeground(NOTIFICATION_ID, initialNotification)
                }
            } catch (e: Exception) {
                Log.e(TAG, "[VLESS] startForeground failed", e)
            }

            try {
                // 2- Stop any previous connections
                NativeVPN.stopVPN()
                V2rayController.stopV2ray(this@HefaVpnService)
                SingBoxController.stopSingBox(this@HefaVpnService)
                try { vlessPfd?.close() } catch (_: Exception) {}
                vlessPfd = null

                // 3- Establish VPN Interface
                Log.d(TAG, "[VLESS] Configuring TUN interface")
                val builder = newBuilder()
                builder.addAddress("10.0.0.2", 24)
                builder.addRoute("0.0.0.0", 0)
                try {
                    builder.addDisallowedApplication(packageName)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to addDisallowedApplication", e)
                }
                builder.addDnsServer("8.8.8.8")
                builder.addDnsServer("1.1.1.1")
                builder.setSession("HefaVless")
                builder.setMtu(1500)

                val pfd = builder.establish()
                if (pfd == null) {
                    Log.e(TAG, "[VLESS] Failed to establish TUN interface")
                    updateStatus("DISCONNECTED", "خطا در ایجاد کارت شبکه مجازی")
                    stopForeground(true)
                    stopSelf()
                    return@launch
                }

                vlessPfd = pfd
                val fd = pfd.fd
                Log.d(TAG, "[VLESS] TUN interface created with fd: $fd")

                // 4- Start Xray Core Engine
                Log.d(TAG, "[VLESS] Starting Xray Core Engine...")
                V2rayController.setListener(XrayStatusListener(this@HefaVpnService))
                V2rayController.startV2ray(
                    this@HefaVpnService,
                    "Vless Server",
                    vlessLink,
                    fd,
                    null
                )

            } catch (e: Exception) {
                Log.e(TAG, "[VLESS] Error in flow: ${e.message}")
                updateStatus("DISCONNECTED", "خطا در هسته Vless: ${e.message}")
                // The TUN may already be established; left open it would hold the device's traffic.
                try { vlessPfd?.close() } catch (_: Exception) {}
                vlessPfd = null
                stopForeground(true)
                stopSelf()
            }
        }
    }

    /**
     * The guard only checks for a live native thread. vpnThread is assigned inside the coroutine
     * after start, so two calls made back to back before it runs can both pass. The thread stays
     * alive until NativeVPN.startVPN returns or throws.
     */
    private fun startVpnFlow(config: String, user: String, pass: String) {
        // Guard: if a thread is already alive and we already started, skip duplicate
        if (vpnThread?.isAlive == true) {
            Log.d(TAG, "[CONNECTION] VPN thread already running, ignoring")
            return
        }

        serviceScope.launch {
            Log.d(TAG, "[OPENVPN] Starting foreground service")
            isStoppingByUser = false
            updateStatus("CONNECTING", "در حال برقراری امن...")

            try {
                val initialNotification = buildNotification("🟠 در حال برقراری اتصال...", "Rad VPN")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(NOTIFICATION_ID, initialNotification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
                } else {
                    startForeground(NOTIFICATION_ID, initialNotification)
                }
            } catch (e: Exception) {
                Log.e(TAG, "[VPN] startForeground failed", e)
            }

            Log.d(TAG, "[OPENVPN] Launching Native OpenVPN thread")
            // NativeVPN.startVPN runs on its own thread, not in a coroutine, so it blocks neither
            // the main thread nor the scope's threads.
            val t = Thread {
                try {
                    NativeVPN.startVPN(this@HefaVpnService, config, user, pass)
                } catch (e: Exception) {
                    Log.e("HefaVpnService", "[OPENVPN] NativeVPN exception", e)
                    updateStatus("DISCONNECTED", "Error: ${e.message}")
                } finally {
                    Log.d("HefaVpnService", "[OPENVPN] NativeVPN thread finished")
                    if (lastStatus != "CONNECTED") {
                        updateStatus("DISCONNECTED", "Stopped")
                    }
                    vpnThread = null
                }
            }
            t.name = "VPNNativeThread"
            t.start()
            vpnThread = t
        }
    }

    private fun extractServerIp(config: String): String {
        return try {
            config.lines().firstOrNull { it.trim().startsWith("remote ") }?.split(" ")?.filter { it.isNotBlank() }?.get(1) ?: ""
        } catch(e: Exception) { "" }
    }

    /**
     * Stops all three engines whichever one is running, then closes the TUN. A user action goes
     * through updateStatus, which bumps the generation, reports "offline" and broadcasts. A
     * non-user stop only writes lastStatus and the start time under the lock. Either way the
     * notification is removed and the service stops itself.
     */
    fun stopVpnInternal(isUserAction: Boolean = true) {
        Log.d(TAG, "[CONNECTION] stopVpnInternal (isUserAction: $isUserAction)")
        if (isUserAction) isStoppingByUser = true
        
        NativeVPN.stopVPN()
        V2rayController.stopV2ray(this)
        SingBoxController.stopSingBox(this)

        try {
            vlessPfd?.close()
        } catch (e: Exception) {
            Log.e(TAG, "Error closing vless PFD", e)
        }
        vlessPfd = null
        
        if (isUserAction) {
            updateStatus("DISCONNECTED", "Stopped by user")
        } else {
            synchronized(statusLock) {
                lastStatus = "DISCONNECTED"
                connectionStartTime = 0L
            }
        }
        
        stopForeground(true)
        stopSelf()
    }

    /**
     * Guarded by statusLock. It rises by one on each entry into CONNECTED or DISCONNECTED;
     * CONNECTING and other statuses leave it unchanged. A new service instance starts again at 0.
     */
    private var statusGeneration: Long = 0

    /**
     * Example: DISCONNECTED (gen 0) → CONNECTING (gen 0) → CONNECTED gives gen 1, an "online"
     * report and a heartbeat for gen 1. A later DISCONNECTED gives gen 2, cancels the heartbeat
     * and reports "offline" for gen 2. Decisions are captured inside the lock and acted on after
     * it, so no coroutine is launched while the monitor is held.
     */
    fun updateStatus(status: String, message: String) {
        Log.d(TAG, "[VPN] Status Update: $status ($message)")
        var genToReport: Long? = null
        var targetReportStatus: String? = null
        var shouldStartHeartbeat = false
        var shouldCancelHeartbeat = false

        synchronized(statusLock) {
            val previous = lastStatus
            lastStatus = status
            
            if (status == "CONNECTED") {
                // A CONNECTED that arrives while the timer is already running keeps the original
                // start time.
                if (connectionStartTime == 0L) {
                    connectionStartTime = System.currentTimeMillis()
                }
                
                if (previous != "CONNECTED") {
                    statusGeneration++
                    genToReport = statusGeneration
                    targetReportStatus = "online"
                    shouldStartHeartbeat = true
                }
            } else if (status == "DISCONNECTED") {
                connectionStartTime = 0L
                if (previous != "DISCONNECTED") {
                    statusGeneration++
                    genToReport = statusGeneration
                    targetReportStatus = "offline"
                    shouldCancelHeartbeat = true
                }
            }
        }

        if (status == "CONNECTED") {
            Log.d("VPN_CONFIG", "VPN connected")
            Log.d(TAG, "[OPENVPN] Tunnel established successfully")
            // Runs on every CONNECTED call, even a repeated one, which restarts both the 1 s
            // notification loop and the token check.
            startNotificationTimer()
            
            val gen = genToReport
            val report = targetReportStatus
            if (shouldStartHeartbeat && gen != null && report != null) {
                // A new connection ends any offline retry loop before the "online" report.
                offlineRetryJob?.cancel()
                reportVpnStatusToBackend(report, gen)
                startVpnStatusHeartbeatTimer(gen)
            }
        } else if (status == "DISCONNECTED") {
            // This branch only logs and does not change the stop behaviour.
            if (message.contains("Error", true) || message.contains("Failed", true) || message == "Stopped") {
                Log.e("VPN_CONFIG", "VPN failed: $message")
            }
            notificationJob?.cancel()
            tokenCheckJob?.cancel()
            
            val gen = genToReport
            val report = targetReportStatus
            if (shouldCancelHeartbeat) {
                vpnStatusHeartbeatJob?.cancel()
            }
            if (gen != null && report != null) {
                reportVpnStatusToBackend(report, gen)
            }
        }
        // Every call, for any status, re-renders the notification and then notifies UI listeners
        // in this process through a local broadcast.
        updateNotification(status, message)

        // Broadcast status change to UI
        val intent = Intent(ACTION_VPN_STATUS).apply {
            putExtra(EXTRA_STATUS, status)
            putExtra(EXTRA_MESSAGE, message)
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    private var notificationJob: Job? = null

    /**
     * Refreshes the notification every second on the main dispatcher while lastStatus is
     * CONNECTED, so the elapsed time counts up. The token check timer starts alongside it.
     */
    private fun startNotificationTimer() {
        notificationJob?.cancel()
        notificationJob = serviceScope.launch {
            while (isActive) {
                if (lastStatus == "CONNECTED") {
                    updateNotification("CONNECTED", "")
                }
                delay(1000)
            }
        }
        startTokenCheckTimer()
    }

    private fun updateNotification(status: String, message: String) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val title = "Rad VPN"
        
        val text = when (status) {
            "CONNECTED" -> "🟢 متصل هستید (${getElapsedTimeString()})"
            "CONNECTING" -> "🟠 در حال اتصال..."
            "DISCONNECTED" -> "🔴 قطع شد"
            else -> "🟠 $status $message"
        }
        
        manager.notify(NOTIFICATION_ID, buildNotification(text, title))
    }

    /**
     * Example: 3725 s elapsed gives h=1, m=2, s=5, formatted as "01:02:05" before being passed
     * through toPersianNumbers.
     */
    private fun getElapsedTimeString(): String {
        if (connectionStartTime == 0L) return "۰۰:۰۰:۰۰"
        val elapsed = (System.currentTimeMillis() - connectionStartTime) / 1000
        val h = elapsed / 3600
        val m = (elapsed % 3600) / 60
        val s = elapsed % 60
        return String.format("%02d:%02d:%02d", h, m, s).toPersianNumbers()
    }


    /**
     * The button and ongoing flag come from lastStatus, not from the content text. While
     * connected, or during CONNECTING, WAIT or AUTH, the button sends STOP and the notification
     * cannot be swiped away; otherwise it sends START. Request codes 0 and 1 keep the activity and
     * service PendingIntents apart. setOnlyAlertOnce keeps the 1 s refreshes silent.
     */
    private fun buildNotification(content: String, title: String): Notification {
        val isConnected = lastStatus == "CONNECTED"
        val isConnecting = lastStatus == "CONNECTING" || lastStatus == "WAIT" || lastStatus == "AUTH"
        val mainIntent = Intent(this, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP }
        val mainPendingIntent = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_IMMUTABLE)

        val actionIntent = Intent(this, HefaVpnService::class.java).apply {
            action = if (isConnected || isConnecting) ACTION_STOP_VPN else ACTION_START_VPN
        }
        val actionPendingIntent = PendingIntent.getService(
            this, 1, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val btnRes = if (isConnected || isConnecting) R.drawable.ic_vpn_btn_disconnect else R.drawable.ic_vpn_btn_connect

        val remoteViews = RemoteViews(packageName, R.layout.notification_vpn).apply {
            setTextViewText(R.id.notification_title, title)
            setTextViewText(R.id.notification_status, content)
            setImageViewResource(R.id.notification_action_btn, btnRes)
            setOnClickPendingIntent(R.id.notification_action_btn, actionPendingIntent)
        }

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.notif)
            .setCustomContentView(remoteViews)
            .setCustomBigContentView(remoteViews)
            .setOngoing(isConnected || isConnecting)
            .setOnlyAlertOnce(true)
            .setContentIntent(mainPendingIntent)
            .build()
    }

    /**
     * Channels exist only from API 26. Creating a channel that already exists with this ID does
     * not replace the one the user has configured.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "VPN Status", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Shows VPN connection status and duration"
                setShowBadge(false)
            }
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
    }

    /**
     * Returns a VpnService.Builder bound to this service; both Vless flows build their TUN through
     * it.
     */
    fun newBuilder(): Builder {
        return Builder()
    }

    /**
     * Cancelling serviceScope also ends the token check and any report still running. It does not
     * report "offline" or change lastStatus. The engines and TUN are stopped here as well, and the
     * native thread is interrupted.
     */
    override fun onDestroy() {
        Log.d(TAG, "[VPN] Service onDestroy")
        notificationJob?.cancel()
        vpnStatusHeartbeatJob?.cancel()
        offlineRetryJob?.cancel()
        chatCheckJob?.cancel()
        serviceScope.cancel()
        try {
            connectivityManager?.unregisterNetworkCallback(networkCallback)
        } catch (e: Exception) {}
        NativeVPN.stopVPN()
        // The Vless engines and their TUN too, when the service ends without stopVpnInternal.
        V2rayController.stopV2ray(this)
        SingBoxController.stopSingBox(this)
        try { vlessPfd?.close() } catch (_: Exception) {}
        vlessPfd = null
        vpnThread?.interrupt()
        vpnThread = null
        super.onDestroy()
    }

    override fun onRevoke() {
        Log.w(TAG, "[VPN] Permission revoked by system")
        // Revocation is treated as a user stop, so the network callback ignores the resulting loss
        // and an "offline" report is sent.
        stopVpnInternal(isUserAction = true)
        super.onRevoke()
    }
}
