/*
 * Holds the app's screen state as StateFlows and updates it from three sources: status broadcasts
 * from HefaVpnService, REST calls through ApiService, and looping coroutines in viewModelScope. A
 * connection starts in fetchConfigAndConnect, which downloads a config, registers the device and
 * hands an intent to the activity. The service's CONNECTED broadcast then starts the timer,
 * traffic and verify jobs, and DISCONNECTED clears the active server. Each private
 * MutableStateFlow backs a read-only public flow, and many internal ones are also written by
 * helper functions that take this view model as a parameter. Each background loop keeps its own
 * Job field: a second start is ignored, or replaces the earlier loop for list pings.
 */
package com.calrivio.vpn

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.TrafficStats
import android.os.Build
import android.os.Process
import android.util.Log
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class VpnViewModel(application: Application) : AndroidViewModel(application) {

    internal val TAG = "VPN_VM"
    /**
     * Created once per view model and used by every REST call except the heartbeat, which goes
     * through heartbeatApi.
     */
    internal val apiService: ApiService = ApiService.create()

    // ==================== Servers ====================
    internal val _isServersLoading = MutableStateFlow(false)
    val isServersLoading: StateFlow<Boolean> = _isServersLoading.asStateFlow()

    internal val _serverList = MutableStateFlow<List<Server>>(emptyList())
    val serverList: StateFlow<List<Server>> = _serverList.asStateFlow()

    // Written by the ping tasks under synchronized(_serverPings)
    internal val _serverPings = MutableStateFlow<Map<Int, Int>>(emptyMap())
    val serverPings: StateFlow<Map<Int, Int>> = _serverPings.asStateFlow()

    /**
     * Concurrent map keyed by server id. setActiveProtocol empties it before restarting the list
     * pings.
     */
    internal val _serverHostCache: MutableMap<Int, String> = ConcurrentHashMap()

    // Ping of the connected server, -1 when unknown
    internal val _pingValue = MutableStateFlow(-1)
    val pingValue: StateFlow<Int> = _pingValue.asStateFlow()

    /**
     * Set to true when connectDevice, fetchServers or a heartbeat gets a device-limit refusal. Set
     * back to false when a device registration succeeds; a failed retry sets it to whatever
     * isDeviceLimitError reports.
     */
    internal val _isMaxDevicesReached = MutableStateFlow(false)
    val isMaxDevicesReached: StateFlow<Boolean> = _isMaxDevicesReached.asStateFlow()

    // "vless" or "ovpn"
    private val _activeProtocol = MutableStateFlow(AppPreferences.getLastProtocol(application))
    val activeProtocol: StateFlow<String> = _activeProtocol.asStateFlow()

    // Id of the server of the current connection, -1 when none
    private val _activeServerId = MutableStateFlow(AppPreferences.getActiveServerId(application))
    val activeServerId: StateFlow<Int> = _activeServerId.asStateFlow()

    // ==================== Connection ====================
    internal val _vpnState = MutableStateFlow(VpnState.DISCONNECTED)
    val vpnState: StateFlow<VpnState> = _vpnState.asStateFlow()

    /**
     * Has no public flow. onServiceStatus reads it together with _vpnState to tell whether the
     * disconnect cleanup has already run. handleError and resetState set it to false, and a
     * heartbeat refusal disconnects only while it is true.
     */
    internal val _isVpnRunning = MutableStateFlow(false)

    internal val _statusMessage = MutableStateFlow("")
    val statusMessage: StateFlow<String> = _statusMessage.asStateFlow()

    /**
     * Set back to 0 by resetState.
     */
    internal val _timeSeconds = MutableStateFlow(0)
    val timeSeconds: StateFlow<Int> = _timeSeconds.asStateFlow()

    /**
     * Raw byte total of the current session, which _sessionTraffic shows in formatted form.
     * syncTrafficWithServer reports the part above lastSyncedBytes. A new session, but not a
     * restored one, sets it to 0.
     */
    internal val _sessionBytes = MutableStateFlow(0L)

    internal val _sessionTraffic = MutableStateFlow("0 B")
    val sessionTraffic: StateFlow<String> = _sessionTraffic.asStateFlow()

    // ==================== Network info ====================
    internal val _vpnPublicIp = MutableStateFlow("")
    val vpnPublicIp: StateFlow<String> = _vpnPublicIp.asStateFlow()

    internal val _serverCountry = MutableStateFlow<String?>(null)
    val serverCountry: StateFlow<String?> = _serverCountry.asStateFlow()

    internal val _operatorIp = MutableStateFlow("")
    val operatorIp: StateFlow<String> = _operatorIp.asStateFlow()

    internal val _operatorCountry = MutableStateFlow("")
    val operatorCountry: StateFlow<String> = _operatorCountry.asStateFlow()

    // ==================== Account ====================
    internal val _userProfile = MutableStateFlow<UserProfile?>(null)
    val userProfile: StateFlow<UserProfile?> = _userProfile.asStateFlow()

    internal val _referralSubmitMessage = MutableStateFlow<String?>(null)
    val referralSubmitMessage: StateFlow<String?> = _referralSubmitMessage.asStateFlow()

    internal val _referralRewardInfo = MutableStateFlow<InviteRewardResponse?>(null)
    val referralRewardInfo: StateFlow<InviteRewardResponse?> = _referralRewardInfo.asStateFlow()

    internal val _showReferralDialog = MutableStateFlow(false)
    val showReferralDialog: StateFlow<Boolean> = _showReferralDialog.asStateFlow()

    /**
     * Kept only in memory, so it is false again whenever a new view model is created.
     */
    internal var dismissedReferralInSession = false

    // Gift of another user, shown until dismissed
    private val _receivedGift = MutableStateFlow<ReceivedGiftInfo?>(null)
    val receivedGift: StateFlow<ReceivedGiftInfo?> = _receivedGift.asStateFlow()

    // Volume gift of the admin, shown until dismissed
    private val _adminGift = MutableStateFlow<AdminGiftInfo?>(null)
    val adminGift: StateFlow<AdminGiftInfo?> = _adminGift.asStateFlow()

    private val _changePasswordStatus = MutableStateFlow<ChangePasswordStatus>(ChangePasswordStatus.Idle)
    val changePasswordStatus: StateFlow<ChangePasswordStatus> = _changePasswordStatus.asStateFlow()

    // ==================== Gift transfer ====================
    private val _giftTargetUser = MutableStateFlow<TargetUserInfo?>(null)
    val giftTargetUser: StateFlow<TargetUserInfo?> = _giftTargetUser.asStateFlow()

    private val _isGiftTransferLoading = MutableStateFlow(false)
    val isGiftTransferLoading: StateFlow<Boolean> = _isGiftTransferLoading.asStateFlow()

    private val _giftTransferMessage = MutableStateFlow<String?>(null)
    val giftTransferMessage: StateFlow<String?> = _giftTransferMessage.asStateFlow()

    private val _giftTransferSuccess = MutableStateFlow(false)
    val giftTransferSuccess: StateFlow<Boolean> = _giftTransferSuccess.asStateFlow()

    // ==================== Notifications ====================
    internal val _referralGiftMessage = MutableStateFlow("")
    val referralGiftMessage: StateFlow<String> = _referralGiftMessage.asStateFlow()

    internal val _notificationMessage = MutableStateFlow("")
    val notificationMessage: StateFlow<String> = _notificationMessage.asStateFlow()

    internal val _notificationLink = MutableStateFlow("")
    val notificationLink: StateFlow<String> = _notificationLink.asStateFlow()

    private val _isNotificationDismissed = MutableStateFlow(AppPreferences.isNotificationDismissed(application))
    val isNotificationDismissed: StateFlow<Boolean> = _isNotificationDismissed.asStateFlow()

    private val _isReferralGiftDismissed = MutableStateFlow(AppPreferences.isReferralGiftDismissed(application))
    val isReferralGiftDismissed: StateFlow<Boolean> = _isReferralGiftDismissed.asStateFlow()

    // True while an announcement or referral gift message is not dismissed
    private val _showNotificationGlow = MutableStateFlow(false)
    val showNotificationGlow: StateFlow<Boolean> = _showNotificationGlow.asStateFlow()

    // Unread support chat messages
    private val _unreadCount = MutableStateFlow(0)
    val unreadCount: StateFlow<Int> = _unreadCount.asStateFlow()

    // ==================== Admin card messages ====================
    internal val _adminMessagesQueue = MutableStateFlow<List<AdminCardMessage>>(emptyList())

    internal val _isConfirmingAdminMessage = MutableStateFlow(false)
    val isConfirmingAdminMessage: StateFlow<Boolean> = _isConfirmingAdminMessage.asStateFlow()

    internal val _adminMessageError = MutableStateFlow<String?>(null)
    val adminMessageError: StateFlow<String?> = _adminMessageError.asStateFlow()

    // ==================== App update ====================
    internal val _serverVersion = MutableStateFlow<VersionInfo?>(null)
    val serverVersion: StateFlow<VersionInfo?> = _serverVersion.asStateFlow()

    /**
     * Guard for checkForUpdates: a check that is already running makes a new call return at once.
     */
    internal val _checkingUpdate = MutableStateFlow(false)

    internal val _updateAvailable = MutableStateFlow(false)
    val updateAvailable: StateFlow<Boolean> = _updateAvailable.asStateFlow()

    internal val _showUpdateDialog = MutableStateFlow(false)
    val showUpdateDialog: StateFlow<Boolean> = _showUpdateDialog.asStateFlow()

    internal val _downloadingUpdate = MutableStateFlow(false)
    val downloadingUpdate: StateFlow<Boolean> = _downloadingUpdate.asStateFlow()

    internal val _installReady = MutableStateFlow(false)
    val installReady: StateFlow<Boolean> = _installReady.asStateFlow()

    // ==================== Settings ====================
    private val _selectedTheme = MutableStateFlow(AppPreferences.getTheme(application))
    val selectedTheme: StateFlow<String> = _selectedTheme.asStateFlow()

    // Set when the session ended on the server side (expired token), so a disconnect is not
    // treated as a network drop.
    internal var lastExpiredError: String? = null

    // Server counts of each protocol that the account may use
    val ovpnCount: StateFlow<Int> = combine(_serverList, _userProfile) { list, profile ->
        countOvpnServers(list, profile)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    /**
     * Like ovpnCount, this is shared eagerly, so it tracks both source flows for the whole life of
     * the view model even with no collector. It reads 0 until the first combination.
     */
    val vlessCount: StateFlow<Int> = combine(_serverList, _userProfile) { list, profile ->
        vlessServerCount(list, profile)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    // The admin card message on show: the head of the queue
    val currentAdminMessage: StateFlow<AdminCardMessage?> = FirstMessageFlow(_adminMessagesQueue)
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * A second client, separate from apiService and used only by sendSingleHeartbeat.
     */
    private val heartbeatApi: ApiService = ApiService.createHeartbeat()

    /**
     * Each loop or session task keeps its Job here so it can be cancelled, or checked with
     * isActive before a second start.
     */
    private var heartbeatJob: Job? = null
    private var locationJob: Job? = null
    private var pingMonitorJob: Job? = null
    private var timerJob: Job? = null
    private var trafficJob: Job? = null
    private var verifyJob: Job? = null

    /**
     * The part of _sessionBytes already accepted by the server. For example, with 5 MB in the
     * session and 3 MB synced, the next sync sends 2 MB. Both a new session and resetState set it
     * to 0.
     */
    private var lastSyncedBytes = 0L
    /**
     * Becomes true only after a successful report. Until then, every fetchUserProfile tries the
     * report again.
     */
    private var libraryVersionsReported = false

    /**
     * A broadcast without EXTRA_STATUS is dropped. A missing message becomes an empty string
     * before it reaches onServiceStatus.
     */
    private val vpnStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val status = intent.getStringExtra(HefaVpnService.EXTRA_STATUS) ?: return
            val message = intent.getStringExtra(HefaVpnService.EXTRA_MESSAGE) ?: ""
            onServiceStatus(status, message)
        }
    }

    /**
     * The receiver is registered before the restore check, so status changes that arrive after
     * construction reach onServiceStatus.
     */
    init {
        LocalBroadcastManager.getInstance(application).registerReceiver(
            vpnStatusReceiver,
            IntentFilter(HefaVpnService.ACTION_VPN_STATUS)
        )
        // Reads the profile from preferences, so the server counts and the gift checks have data
        // before any network fetch finishes.
        loadSavedProfile()
        refreshUnreadCount()
        updateNotificationGlow()

        // The service outlives the screen, so a running tunnel is picked up again here.
        if (HefaVpnService.lastStatus == "CONNECTED") {
            Log.d(TAG, "[RESTORE] VPN already connected, restoring session state")
            // Restored with isRestored = true, so the session byte counters keep their values
            // instead of starting from zero.
            handleVpnStatus(true)
            _statusMessage.value = "🟢 متصل هستید"
            startConnectionTasks(isRestored = true)
        } else {
            // Only the in-memory id is cleared here; the stored id in preferences is left as it
            // is. Network info is then fetched for the non-VPN case.
            _activeServerId.value = -1
            updateNetworkInfo(vpnConnected = false)
        }
    }

    /**
     * The loops run in viewModelScope, which is cancelled when the view model is cleared, so only
     * the broadcast receiver needs removing here.
     */
    override fun onCleared() {
        super.onCleared()
        LocalBroadcastManager.getInstance(getApplication<Application>()).unregisterReceiver(vpnStatusReceiver)
    }

    /**
     * A blank stored string leaves the profile null. JSON that cannot be read is logged and also
     * leaves it null.
     */
    private fun loadSavedProfile() {
        val json = AppPreferences.getUserProfile(getApplication())
        if (json.isBlank()) return
        try {
            _userProfile.value = Gson().fromJson(json, UserProfile::class.java)
        } catch (e: Exception) {
            Log.e(TAG, "[PROFILE] Saved profile could not be read", e)
        }
    }

    // ==================== Service status ====================

    private fun onServiceStatus(status: String, message: String) {
        // CONNECTED and DISCONNECTED have their own branches. Any other status string counts as a
        // connecting step.
        Log.d(TAG, "[VPN_STATUS] $status ($message)")
        when (status) {
            "CONNECTED" -> {
                // The service repeats CONNECTED; the session tasks start once.
                if (_vpnState.value == VpnState.CONNECTED && timerJob?.isActive == true) return
                // Clears the expiry text of an earlier session, so the next plain disconnect shows
                // the normal status.
                lastExpiredError = null
                handleVpnStatus(true)
                _statusMessage.value = "🟢 متصل هستید"
                startConnectionTasks(isRestored = false)
            }
            "DISCONNECTED" -> {
                // The service's message is recorded before the duplicate check. A repeated
                // DISCONNECTED can therefore still update lastExpiredError without running the
                // cleanup again.
                if (AppPreferences.isSessionTerminated(getApplication())) {
                    lastExpiredError = message
                }
                // A repeated DISCONNECTED after the cleanup has run changes nothing.
                if (_vpnState.value == VpnState.DISCONNECTED && !_isVpnRunning.value) return
                handleVpnStatus(false)
                // Cleared in memory and in preferences, so a later start of the view model does
                // not treat that server as active.
                _activeServerId.value = -1
                AppPreferences.setActiveServerId(getApplication(), -1)
                // When lastExpiredError is, for example, "token expired", the status becomes "🔴
                // token expired". Otherwise a fixed disconnected text is shown.
                _statusMessage.value = lastExpiredError?.let { "🔴 $it" } ?: "🔴 قطع شد"
            }
            else -> {
                // During a disconnect, intermediate statuses from the service do not switch the UI
                // back to connecting.
                if (_vpnState.value != VpnState.DISCONNECTING) {
                    _vpnState.value = VpnState.CONNECTING
                    _statusMessage.value = "🟠 در حال اتصال..."
                }
            }
        }
    }

    /**
     * Stops any earlier session tasks first, so repeated calls never leave two timers or traffic
     * loops running. A restored session keeps its byte counters; a new session starts them from
     * zero.
     */
    private fun startConnectionTasks(isRestored: Boolean) {
        stopActiveTasks()
        if (!isRestored) {
            _sessionBytes.value = 0L
            _sessionTraffic.value = "0 B"
            lastSyncedBytes = 0L
        }
        // The timer runs on the main dispatcher. The traffic monitor and the connection check run
        // on Dispatchers.IO because they make blocking calls.
        timerJob = viewModelScope.launch {
            runPostConnectionTimer(this@VpnViewModel, isRestored)
        }
        trafficJob = viewModelScope.launch(Dispatchers.IO) {
            monitorTraffic()
        }
        verifyJob = viewModelScope.launch(Dispatchers.IO) {
            verifyConnectionWithRetries(this)
        }
    }

    /**
     * Stops only the three session jobs; the heartbeat, location and list-ping loops keep running.
     * The fields are set to null so that the CONNECTED branch's `timerJob?.isActive == true` check
     * reads false afterwards.
     */
    fun stopActiveTasks() {
        timerJob?.cancel()
        trafficJob?.cancel()
        verifyJob?.cancel()
        timerJob = null
        trafficJob = null
        verifyJob = null
    }

    /**
     * Session traffic every second (OpenVPN from the native engine, VLESS from the app's own
     * counters since the start) and the ping of the connected server every five seconds.
     */
    private suspend fun CoroutineScope.monitorTraffic() {
        // The saved config is read once, so the choice of counter is fixed for the whole session.
        val config = HefaVpnService.savedConfig.trim()
        val isVless = config.startsWith("vless://") || config.startsWith("{")
        val uid = Process.myUid()
        // A baseline of the app uid's received and sent bytes at session start, so only later
        // traffic counts. For example, a baseline of 10,000 and a current total of 12,048 gives
        // 2,048, shown as "2.0 KB". coerceAtLeast keeps the total at 0 if the counters ever drop
        // below the baseline.
        val vlessBase = TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid)
        var tick = 0
        while (isActive) {
            if (isVless) {
                val total = (TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid) - vlessBase)
                    .coerceAtLeast(0L)
                updateVlessSessionTraffic(total, formatBytes(total))
            } else {
                // Any Throwable from the native call, errors included, gives null, and that second
                // is skipped without changing the traffic values.
                val stats = try {
                    NativeVPN.getTrafficStats()
                } catch (e: Throwable) {
                    null
                }
                if (stats != null) {
                    // The session total is the sum of every value the engine returns.
                    val total = stats.sum()
                    updateSessionTraffic(total, formatBytes(total))
                }
            }
            // With tick at 0, 5, 10 and so on, the connected server is pinged at once and then
            // every five seconds.
            if (tick % 5 == 0) {
                val serverIp = HefaVpnService.savedServerIp
                // When the saved address is the literal "Vless Server", the host is empty and no
                // ping is sent.
                val host = if (serverIp == "Vless Server") "" else CountryLocalization.extractCleanHost(serverIp)
                if (host.isNotEmpty()) updatePing(host)
            }
            tick++
            delay(1000L)
        }
    }

    /**
     * Uses 1024-based thresholds, and Locale.US so the decimal separator is always a dot. For
     * example, 1,023 gives "1023 B", 1,572,864 gives "1.5 MB" and 5,368,709,120 gives "5.00 GB".
     */
    private fun formatBytes(bytes: Long): String = when {
        bytes >= 1024L * 1024 * 1024 -> String.format(Locale.US, "%.2f GB", bytes / (1024.0 * 1024 * 1024))
        bytes >= 1024L * 1024 -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024))
        bytes >= 1024L -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
        else -> "$bytes B"
    }

    // ==================== Connect / disconnect ====================

    fun setActiveProtocol(protocol: String) {
        // Choosing the protocol that is already active changes nothing, so the ping loop is not
        // restarted needlessly.
        if (_activeProtocol.value == protocol) return
        _activeProtocol.value = protocol
        AppPreferences.setLastProtocol(getApplication(), protocol)
        // Hosts and pings depend on the protocol's config
        _serverHostCache.clear()
        // Restarts the list pings at once, so the new protocol's hosts are measured without
        // waiting for the next 30-second round.
        startListPingMonitoring(_serverList.value)
    }

    /**
     * Runs hasNetworkConnection on Dispatchers.IO, so callers can await it from the main thread.
     */
    suspend fun checkInternetAccess(): Boolean = withContext(Dispatchers.IO) {
        hasNetworkConnection()
    }

    /**
     * Downloads the server's config, registers the device and hands the config to HefaVpnService
     * through the activity's VPN permission request.
     */
    suspend fun fetchConfigAndConnect(
        context: Context,
        mainActivity: MainActivity,
        server: Server,
        user: String,
        pass: String,
        protocol: String
    ) {
        // The state becomes CONNECTING before the download starts, so the UI shows progress during
        // the download too.
        _vpnState.value = VpnState.CONNECTING
        _statusMessage.value = "🟠 دریافت تنظیمات سرور..."
        val token = AppPreferences.getToken(getApplication())

        // The profile id is null when no profile has been loaded, and it is passed on as null.
        val result = ConfigDownloader(getApplication(), apiService)
            .downloadConfig(token, server, protocol, _userProfile.value?.id)
        when (result) {
            is ConfigDownloader.DownloadResult.Error -> {
                Log.e("VPN_CONFIG", "VPN failed: ${result.message}")
                handleError("🔴 ${result.message}")
            }
            is ConfigDownloader.DownloadResult.Success -> {
                // The device is registered only after a successful config download. Only a
                // device-limit refusal stops the connection here; handleError then sets the ERROR
                // state with a fixed device-limit text.
                if (!connectDevice(token)) {
                    handleError("🔴 محدودیت دستگاه\u200cهای مجاز")
                    return
                }
                // The server id is stored in memory and in preferences before the permission
                // request, so the DISCONNECTED branch and a later restart see the same server.
                lastExpiredError = null
                _activeServerId.value = server.id
                AppPreferences.setActiveServerId(getApplication(), server.id)
                _statusMessage.value = "🟠 در حال اتصال..."

                // HefaVpnService reads the config text, credentials and server id from these
                // extras.
                val intent = Intent(context, HefaVpnService::class.java).apply {
                    putExtra("config", result.content)
                    putExtra("user", user)
                    putExtra("pass", pass)
                    putExtra("server_id", server.id)
                }
                // requestVPNPermission works on the activity, so it is called on the main
                // dispatcher whatever dispatcher the caller uses.
                withContext(Dispatchers.Main) {
                    mainActivity.requestVPNPermission(intent)
                }
            }
        }
    }

    /**
     * Registers this device for the account. False only when the server refuses it for the
     * device limit; other failures don't block the connection.
     */
    private suspend fun connectDevice(token: String): Boolean {
        // Build.MODEL is sent as the device name, with "Android" as the fallback.
        val context = getApplication<Application>()
        return try {
            val response = apiService.connectDevice(
                "Bearer $token",
                DeviceConnectRequest(AppPreferences.getDeviceId(context), Build.MODEL ?: "Android")
            )
            if (response.isSuccessful) {
                _isMaxDevicesReached.value = false
                true
            } else {
                // The error body goes through extractErrorMessage, so both a JSON "message" field
                // and plain text can match the device-limit keywords.
                val errorMsg = extractErrorMessage(response.errorBody()?.string() ?: "")
                Log.w(TAG, "[DEVICE] Connect failed: ${response.code()} $errorMsg")
                if (isDeviceLimitError(errorMsg)) {
                    _isMaxDevicesReached.value = true
                    false
                } else {
                    // Any other HTTP refusal lets the connection go ahead; only
                    // isMaxDevicesReached blocks it.
                    true
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "[DEVICE] Connect request failed", e)
            // A network exception during registration does not stop the connection either.
            true
        }
    }

    /**
     * Asks the server again to register this device (after the device-limit dialog); onResult gets
     * true once the device is accepted.
     */
    fun retryDeviceConnect(onResult: (Boolean) -> Unit) {
        // Routes each of four outcomes to its own report helper: no token, success, refusal, and
        // exception. On a refusal, _isMaxDevicesReached becomes whatever isDeviceLimitError says
        // about the new error.
        viewModelScope.launch {
            val token = AppPreferences.getToken(getApplication())
            if (token.isEmpty()) {
                reportRetryNotConnected(onResult)
                return@launch
            }
            try {
                val context = getApplication<Application>()
                val response = apiService.connectDevice(
                    "Bearer $token",
                    DeviceConnectRequest(AppPreferences.getDeviceId(context), Build.MODEL ?: "Android")
                )
                if (response.isSuccessful) {
                    _isMaxDevicesReached.value = false
                    reportRetryConnected(onResult)
                } else {
                    val errorMsg = extractErrorMessage(response.errorBody()?.string() ?: "")
                    _isMaxDevicesReached.value = isDeviceLimitError(errorMsg)
                    reportRetryNotConnectedAgain(onResult)
                }
            } catch (e: Exception) {
                Log.e(TAG, "[DEVICE] Retry failed", e)
                reportRetryDeviceConnect(onResult)
            }
        }
    }

    /**
     * Only asks the service to stop and shows DISCONNECTING. The cleanup itself runs when the
     * service broadcasts DISCONNECTED.
     */
    fun disconnect(context: Context) {
        Log.d(TAG, "[CONNECTION] Disconnect requested")
        _vpnState.value = VpnState.DISCONNECTING
        _statusMessage.value = "🟠 در حال قطع اتصال..."
        val intent = Intent(context, HefaVpnService::class.java).apply {
            action = HefaVpnService.ACTION_STOP_VPN
        }
        try {
            // startService can throw, for example when the app may not start a service from the
            // background. The local state is then set to stopped directly, because no broadcast
            // will come.
            context.startService(intent)
        } catch (e: Exception) {
            Log.e(TAG, "[CONNECTION] Could not reach the VPN service", e)
            handleVpnStatus(false)
        }
    }

    /**
     * Resets every session value locally without contacting the service or changing preferences.
     * The active server id is cleared only in memory.
     */
    fun resetState() {
        stopActiveTasks()
        _vpnState.value = VpnState.DISCONNECTED
        _isVpnRunning.value = false
        _statusMessage.value = ""
        _timeSeconds.value = 0
        _sessionBytes.value = 0L
        _sessionTraffic.value = "0 B"
        _pingValue.value = -1
        _vpnPublicIp.value = ""
        setServerCountry(null)
        _activeServerId.value = -1
        lastSyncedBytes = 0L
    }

    /**
     * Stops the session tasks and shows the ERROR state. It does not clear the active server id.
     */
    fun handleError(message: String) {
        Log.e(TAG, "[ERROR] $message")
        stopActiveTasks()
        _isVpnRunning.value = false
        _vpnState.value = VpnState.ERROR
        _statusMessage.value = message
    }

    // ==================== Network info ====================

    fun updateNetworkInfo(vpnConnected: Boolean) {
        // When the tunnel is down, the VPN-side IP, country and ping are cleared at once, so stale
        // values do not show while the new fetch runs.
        if (!vpnConnected) {
            _vpnPublicIp.value = ""
            setServerCountry(null)
            _pingValue.value = -1
        }
        // fetchNetworkInfo runs on Dispatchers.IO.
        viewModelScope.launch(Dispatchers.IO) {
            fetchNetworkInfo(isVpn = vpnConnected)
        }
    }

    /**
     * Passes the values to updateVpnIp along with this view model.
     */
    fun applyServerInfo(ip: String, exitIp: String, country: String) {
        updateVpnIp(this, ip, exitIp, country)
    }

    /**
     * Passes the values to updateIpAndCountry along with this view model.
     */
    fun applyNetworkInfo(isVpn: Boolean, ip: String, country: String) {
        updateIpAndCountry(this, isVpn, ip, country)
    }

    /**
     * Builds a fresh OkHttpClient with 5-second connect and read timeouts for each lookup. The
     * base URL comes from the "calrivio.geo.url" system property, with a default, and the IP is
     * appended to it. Every failure returns the same fixed unknown-country text.
     */
    suspend fun fetchCountryForIp(ip: String): String = withContext(Dispatchers.IO) {
        try {
            val client = OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build()
            val request = Request.Builder()
                .url(System.getProperty("calrivio.geo.url", "http://ip-api.com/json/") + ip)
                .header("User-Agent", "Mozilla/5.0")
                .build()
            client.newCall(request).execute().use { response ->
                val body = response.body?.string()
                if (!response.isSuccessful || body.isNullOrBlank()) return@withContext "نامشخص"
                // Gson reads the body into a plain Map. The country code is preferred over the
                // name when choosing the localized name from CountryLocalization.getPersianName.
                val data = Gson().fromJson(body, Map::class.java)
                val code = data?.get("countryCode") as? String
                val name = data?.get("country") as? String
                if (code.isNullOrBlank() && name.isNullOrBlank()) "نامشخص"
                else CountryLocalization.getPersianName(code ?: name)
            }
        } catch (e: Exception) {
            Log.e(TAG, "[GEO] Country lookup failed for $ip", e)
            "نامشخص"
        }
    }

    /**
     * TCP connect time to the host of a raw address or config, on its port when one is written
     * (vless "@host:port", OpenVPN "remote host port"), else 443. -1 when unreachable.
     */
    suspend fun fetchRealPing(rawHost: String): Int = withContext(Dispatchers.IO) {
        // An empty host after extractCleanHost gives -1 at once, without opening a socket.
        val host = CountryLocalization.extractCleanHost(rawHost)
        if (host.isEmpty()) return@withContext -1
        val port = (Regex("""remote\s+\S+\s+(\d+)""").find(rawHost)
            ?: Regex("""@[^:/?#\s]+:(\d+)""").find(rawHost))
            ?.groupValues?.get(1)?.toIntOrNull() ?: 443
        try {
            // Measures only the TCP connect, with a 2-second timeout. `use` closes the socket, and
            // any exception, a timeout included, gives -1.
            val start = System.currentTimeMillis()
            Socket().use { it.connect(InetSocketAddress(host, port), 2000) }
            (System.currentTimeMillis() - start).toInt()
        } catch (e: Exception) {
            -1
        }
    }

    // ==================== Servers ====================

    fun fetchServers() {
        // Without a token, the loading state is cleared and the flag is never set to true. On
        // success, the list goes through applyFetchedServers.
        viewModelScope.launch {
            val token = AppPreferences.getToken(getApplication())
            if (token.isEmpty()) {
                stopServersLoading()
                return@launch
            }
            _isServersLoading.value = true
            try {
                val response = apiService.getUserServers("Bearer $token")
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    applyFetchedServers(body.getAllServers())
                } else {
                    val errorMsg = extractErrorMessage(response.errorBody()?.string() ?: "")
                    Log.e(TAG, "[SERVERS] Fetch failed: ${response.code()} $errorMsg")
                    // A device-limit refusal while listing servers also raises the device-limit
                    // dialog.
                    if (isDeviceLimitError(errorMsg)) _isMaxDevicesReached.value = true
                    stopServersLoading()
                }
            } catch (e: Exception) {
                Log.e(TAG, "[SERVERS] Fetch failed", e)
                stopServersLoading()
            }
        }
    }

    /**
     * Pings every server of the list now and every 30 s, each in its own task.
     */
    fun startListPingMonitoring(servers: List<Server>) {
        // Any earlier loop is cancelled first. An empty list therefore stops pinging altogether
        // instead of leaving the old loop running.
        pingMonitorJob?.cancel()
        if (servers.isEmpty()) return
        pingMonitorJob = viewModelScope.launch(Dispatchers.IO) {
            // The token and protocol are read again each round, so a protocol change or a new
            // token takes effect without a restart.
            while (isActive) {
                val token = AppPreferences.getToken(getApplication())
                val protocol = _activeProtocol.value
                // coroutineScope waits for every per-server task before the 30-second delay. A
                // slow round therefore pushes back the next one, and rounds never overlap.
                coroutineScope {
                    servers.forEach { server ->
                        launch { runServerPingTask(this@VpnViewModel, server, token, protocol) }
                    }
                }
                delay(30_000L)
            }
        }
    }

    /**
     * The fastest server the account may use with the active protocol, null when none.
     */
    suspend fun pickBestServer(): Server? =
        BestServerPicker()(_serverList.value, _serverPings.value, _activeProtocol.value, _userProfile.value)

    /**
     * Null or blank text gives false. English matching is case-insensitive: the REASON_MAX_DEVICES
     * constant, "device limit", or both "maximum" and "device". For example, "Maximum devices
     * reached" matches. The Persian keywords are checked on the original text.
     */
    fun isDeviceLimitError(message: String?): Boolean {
        if (message.isNullOrBlank()) return false
        val lower = message.lowercase()
        return lower.contains(AppPreferences.REASON_MAX_DEVICES) ||
            lower.contains("device limit") ||
            (lower.contains("maximum") && lower.contains("device")) ||
            (message.contains("دستگاه") && (message.contains("حداکثر") || message.contains("محدودیت")))
    }

    /**
     * The "message" (or "error") of a JSON error body; the body itself when it is not JSON.
     */
    fun extractErrorMessage(body: String): String {
        // For example, {"message":"x"} gives "x", {"error":"y"} gives "y", and text that is not
        // JSON, such as "Bad Gateway", makes Gson throw, so the body itself comes back. An empty
        // body comes back empty.
        return try {
            val map = Gson().fromJson(body, Map::class.java)
            (map?.get("message") as? String) ?: (map?.get("error") as? String) ?: body
        } catch (e: Exception) {
            body
        }
    }

    // ==================== Account ====================

    suspend fun verifyAccessPassword(password: String): Boolean {
        // Sends no token. The result is true only for a successful response whose body has valid
        // == true; a null body or an exception gives false.
        return try {
            val response = apiService.verifyAccessPassword(VerifyAccessPasswordRequest(password))
            response.isSuccessful && response.body()?.valid == true
        } catch (e: Exception) {
            Log.e(TAG, "[ACCESS_PASSWORD] Verification failed", e)
            false
        }
    }

    fun fetchUserProfile() {
        // A profile that arrives successfully is applied, and then the library versions are
        // reported, at most once per view model.
        viewModelScope.launch {
            val token = AppPreferences.getToken(getApplication())
            if (token.isEmpty()) return@launch
            try {
                val response = apiService.getUserProfile("Bearer $token")
                val profile = response.body()?.profile
                if (response.isSuccessful && profile != null) {
                    applyUserProfile(profile)
                    reportLibraryVersions(token)
                } else {
                    Log.e(TAG, "[FETCH_PROFILE] Failed: ${response.code()}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "[FETCH_PROFILE] Failed", e)
            }
        }
    }

    private suspend fun reportLibraryVersions(token: String) {
        // Once a report has succeeded, later profile fetches skip it.
        if (libraryVersionsReported) return
        val versions = EngineVersionProvider.allVersions
        try {
            val response = apiService.reportLibraryVersions(
                "Bearer $token",
                ReportLibraryVersionsRequest(
                    deviceId = AppPreferences.getDeviceId(getApplication()),
                    appVersion = versions.appVersionName,
                    openVpnVersion = versions.openVpnVersion,
                    vlessTcpRealityVersion = versions.xrayVersion,
                    vlessWsTlsVersion = versions.singBoxVersion
                )
            )
            // Only a successful response sets the flag, so a refused report is sent again on the
            // next profile fetch.
            libraryVersionsReported = response.isSuccessful
        } catch (e: Exception) {
            Log.e(TAG, "[VERSIONS] Report failed", e)
        }
    }

    /**
     * The reward is shown only when the response is successful and its body has success == true.
     * Failures are only logged.
     */
    fun fetchInviteReward() {
        viewModelScope.launch {
            val token = AppPreferences.getToken(getApplication())
            if (token.isEmpty()) return@launch
            try {
                val response = apiService.getInviteReward("Bearer $token")
                if (response.isSuccessful && response.body()?.success == true) {
                    showInviteReward(this@VpnViewModel, response.body())
                }
            } catch (e: Exception) {
                Log.e("HEFA_DEBUG", "[FETCH_INVITE_REWARD] Failed", e)
            }
        }
    }

    fun submitReferral(code: String) {
        // Nothing is sent without a loaded profile id. The code is trimmed, applyReferralResponse
        // handles the response, and an exception shows a connection error.
        val userId = _userProfile.value?.id ?: return
        viewModelScope.launch {
            val token = AppPreferences.getToken(getApplication())
            try {
                val response = apiService.submitReferral("Bearer $token", ReferralSubmitRequest(userId, code.trim()))
                applyReferralResponse(response)
            } catch (e: Exception) {
                Log.e(TAG, "[REFERRAL] Submit failed", e)
                showReferralConnectionError()
            }
        }
    }

    /**
     * The gift is shown only when the profile has one, it is not already marked dismissed or read,
     * and its id is not recorded as dismissed in preferences. In every other case the card is
     * cleared.
     */
    fun checkReceivedGift(profile: UserProfile) {
        val gift = profile.activeReceivedGift
        _receivedGift.value = if (gift != null && !gift.isDismissedOrRead &&
            !AppPreferences.isReceivedGiftDismissed(getApplication(), gift.id)
        ) gift else null
    }

    /**
     * Works like checkReceivedGift, except the numeric gift id is turned into a string for the
     * preferences key.
     */
    fun checkAdminGift(profile: UserProfile) {
        val gift = profile.service?.latestAdminGift
        _adminGift.value = if (gift != null && !gift.isDismissedOrRead() &&
            !AppPreferences.isAdminGiftDismissed(getApplication(), gift.id.toString())
        ) gift else null
    }

    /**
     * Clears the card at once and records the id in preferences. The server is told about the
     * dismissal in the background.
     */
    fun dismissReceivedGift(gift: ReceivedGiftInfo) {
        _receivedGift.value = null
        AppPreferences.saveLastReceivedGiftId(getApplication(), gift.id)
        dismissGift(gift.id, "received")
    }

    fun dismissAdminGift(gift: AdminGiftInfo) {
        _adminGift.value = null
        AppPreferences.saveLastAdminGiftId(getApplication(), gift.id.toString())
        dismissGift(gift.id.toString(), "admin")
    }

    /**
     * The server's answer is only logged, so a failed dismissal changes nothing on screen.
     * giftType is "received" or "admin".
     */
    private fun dismissGift(giftId: String, giftType: String) {
        viewModelScope.launch {
            val token = AppPreferences.getToken(getApplication())
            if (token.isEmpty()) return@launch
            try {
                val response = apiService.dismissGift("Bearer $token", DismissGiftRequest(giftId, giftType))
                Log.d(TAG, "[GIFT] Dismiss $giftType $giftId: ${response.code()}")
            } catch (e: Exception) {
                Log.e(TAG, "[GIFT] Dismiss failed", e)
            }
        }
    }

    /**
     * Loading is set before the coroutine starts. A successful HTTP response counts as a success
     * unless the body says success == false. A missing body or field still counts as a success.
     */
    fun changePassword(newPassword: String) {
        _changePasswordStatus.value = ChangePasswordStatus.Loading
        viewModelScope.launch {
            val context = getApplication<Application>()
            val token = AppPreferences.getToken(context)
            if (token.isEmpty()) {
                _changePasswordStatus.value = ChangePasswordStatus.Error("لطفا دوباره وارد حساب خود شوید")
                return@launch
            }
            try {
                val response = apiService.changePassword("Bearer $token", ChangePasswordRequest(newPassword))
                if (response.isSuccessful && response.body()?.success != false) {
                    val username = AppPreferences.getSavedUsername(context)
                    // Saved credentials are rewritten with the new password only when a username
                    // is stored.
                    if (username.isNotEmpty()) AppPreferences.saveCredentials(context, username, newPassword)
                    _changePasswordStatus.value = ChangePasswordStatus.Success(
                        response.body()?.message ?: "رمز عبور با موفقیت تغییر کرد"
                    )
                } else {
                    val errorMsg = extractErrorMessage(response.errorBody()?.string() ?: "")
                    _changePasswordStatus.value = ChangePasswordStatus.Error(
                        errorMsg.ifBlank { "خطا در تغییر رمز عبور" }
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "[PASSWORD] Change failed", e)
                _changePasswordStatus.value = ChangePasswordStatus.Error("خطا در برقراری ارتباط با سرور")
            }
        }
    }

    fun resetChangePasswordStatus() {
        _changePasswordStatus.value = ChangePasswordStatus.Idle
    }

    // ==================== Gift transfer ====================

    fun searchUser(username: String) {
        // Blank input is ignored. The previous result and message are cleared before the search,
        // and finally clears loading on every path.
        val name = username.trim()
        if (name.isEmpty()) return
        _giftTargetUser.value = null
        _giftTransferMessage.value = null
        _isGiftTransferLoading.value = true
        viewModelScope.launch {
            val token = AppPreferences.getToken(getApplication())
            try {
                val response = apiService.searchUser("Bearer $token", name)
                val user = response.body()?.user
                if (response.isSuccessful && user != null) {
                    _giftTargetUser.value = user
                } else {
                    // The body's own message is preferred. If it is missing, the parsed error body
                    // is used, and if that is blank, a fixed not-found text.
                    val errorMsg = response.body()?.message
                        ?: extractErrorMessage(response.errorBody()?.string() ?: "")
                    _giftTransferMessage.value = errorMsg.ifBlank { "کاربری با این نام یافت نشد" }
                }
            } catch (e: Exception) {
                Log.e(TAG, "[GIFT_TRANSFER] Search failed", e)
                _giftTransferMessage.value = "خطا در برقراری ارتباط با سرور"
            } finally {
                _isGiftTransferLoading.value = false
            }
        }
    }

    /**
     * Nothing is sent without a loaded profile id. Success requires both HTTP success and
     * body.success == true.
     */
    fun transferGift(toUsername: String, amountGb: Int) {
        val fromUserId = _userProfile.value?.id ?: return
        _giftTransferMessage.value = null
        _giftTransferSuccess.value = false
        _isGiftTransferLoading.value = true
        viewModelScope.launch {
            val token = AppPreferences.getToken(getApplication())
            try {
                val response = apiService.transferGift(
                    "Bearer $token",
                    TransferGiftRequest(fromUserId, toUsername, amountGb)
                )
                val body = response.body()
                if (response.isSuccessful && body?.success == true) {
                    _giftTransferSuccess.value = true
                    _giftTransferMessage.value = body.message ?: "هدیه با موفقیت منتقل شد"
                    // fetchUserProfile starts its own coroutine, so loading is cleared without
                    // waiting for the refreshed profile.
                    fetchUserProfile()
                } else {
                    val errorMsg = body?.message ?: extractErrorMessage(response.errorBody()?.string() ?: "")
                    _giftTransferMessage.value = errorMsg.ifBlank { "خطا در انتقال هدیه" }
                }
            } catch (e: Exception) {
                Log.e(TAG, "[GIFT_TRANSFER] Transfer failed", e)
                _giftTransferMessage.value = "خطا در برقراری ارتباط با سرور"
            } finally {
                _isGiftTransferLoading.value = false
            }
        }
    }

    /**
     * Returns the transfer screen to its empty state, loading included.
     */
    fun clearGiftTransferState() {
        _giftTargetUser.value = null
        _giftTransferMessage.value = null
        _giftTransferSuccess.value = false
        _isGiftTransferLoading.value = false
    }

    // ==================== Notifications ====================

    fun fetchNotifications() {
        // Null fields become empty strings before updateNotifications gets them. Failures are only
        // logged.
        viewModelScope.launch {
            val token = AppPreferences.getToken(getApplication())
            if (token.isEmpty()) return@launch
            try {
                val response = apiService.getNotifications("Bearer $token")
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    updateNotifications(body.link ?: "", body.message ?: "")
                }
            } catch (e: Exception) {
                Log.e(TAG, "[NOTIFICATION] Fetch failed", e)
            }
        }
    }

    /**
     * The value is saved, then emitted, and then the glow is recalculated so the indicator matches
     * at once.
     */
    fun setNotificationDismissed(dismissed: Boolean) {
        AppPreferences.setNotificationDismissed(getApplication(), dismissed)
        _isNotificationDismissed.value = dismissed
        updateNotificationGlow()
    }

    fun setReferralGiftDismissed(dismissed: Boolean) {
        AppPreferences.setReferralGiftDismissed(getApplication(), dismissed)
        _isReferralGiftDismissed.value = dismissed
        updateNotificationGlow()
    }

    /**
     * For example, an announcement that has not been dismissed turns the glow on even when there
     * is no referral message. The glow is off only when both are empty or dismissed.
     */
    fun updateNotificationGlow() {
        val general = _notificationMessage.value.isNotEmpty() && !_isNotificationDismissed.value
        val referral = _referralGiftMessage.value.isNotEmpty() && !_isReferralGiftDismissed.value
        _showNotificationGlow.value = general || referral
    }

    /**
     * Reads the stored count from preferences; no network call is made.
     */
    fun refreshUnreadCount() {
        _unreadCount.value = AppPreferences.getUnreadCount(getApplication())
    }

    // ==================== Admin card messages ====================

    fun fetchAdminMessages() {
        // Only messages not yet read are passed to the queue helper. Failures are only logged, and
        // the queue stays as it was.
        viewModelScope.launch {
            val token = AppPreferences.getToken(getApplication())
            if (token.isEmpty()) return@launch
            try {
                val response = apiService.getAdminMessages("Bearer $token")
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    enqueueUnreadAdminMessages(this@VpnViewModel, body.getAllMessages().filter { !it.isRead })
                } else {
                    Log.e(TAG, "[ADMIN_MSG] Fetch failed: ${response.code()}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "[ADMIN_MSG] Fetch failed", e)
            }
        }
    }

    /**
     * A new confirm is refused while _isConfirmingAdminMessage is true. With no token or an HTTP
     * 401, the identity error is shown and the flag is cleared here. A success passes the id to
     * ConfirmAdminMessageRemove, other codes report a server error, and an exception reports a
     * network error.
     */
    fun confirmAdminMessage(messageId: Int) {
        if (_isConfirmingAdminMessage.value) return
        viewModelScope.launch {
            ConfirmAdminMessageStart(this@VpnViewModel)(this)
            val token = AppPreferences.getToken(getApplication())
            if (token.isEmpty()) {
                ConfirmAdminMessageIdentityError(this@VpnViewModel)(this)
                _isConfirmingAdminMessage.value = false
                return@launch
            }
            try {
                val response = apiService.markAdminMessageRead("Bearer $token", messageId)
                when {
                    response.isSuccessful -> ConfirmAdminMessageRemove(this@VpnViewModel, messageId)(this)
                    response.code() == 401 -> {
                        ConfirmAdminMessageIdentityError(this@VpnViewModel)(this)
                        _isConfirmingAdminMessage.value = false
                    }
                    else -> ConfirmAdminMessageServerError(this@VpnViewModel)(this)
                }
            } catch (e: Exception) {
                Log.e(TAG, "[ADMIN_MSG] Confirm failed", e)
                ConfirmAdminMessageNetworkError(this@VpnViewModel)(this)
            }
        }
    }

    // ==================== App update ====================

    fun checkForUpdates() {
        // A second call while a check is running returns at once. An error response and an
        // exception both go through CheckForUpdatesClearFlag.
        if (_checkingUpdate.value) return
        _checkingUpdate.value = true
        viewModelScope.launch {
            try {
                val response = apiService.getLatestVersion()
                val info = response.body()
                if (response.isSuccessful && info != null) {
                    CheckForUpdatesApply(this@VpnViewModel, info)(this)
                    // The dialog opens only when applying the version info has set
                    // _updateAvailable.
                    if (_updateAvailable.value) _showUpdateDialog.value = true
                } else {
                    CheckForUpdatesClearFlag(this@VpnViewModel)(this)
                }
            } catch (e: Exception) {
                Log.e(TAG, "[UPDATE] Check failed", e)
                CheckForUpdatesClearFlag(this@VpnViewModel)(this)
            }
        }
    }

    /**
     * A second call during a download is ignored. installReady is cleared first, so an older ready
     * state cannot be installed while the new file is being written.
     */
    fun downloadUpdate() {
        if (_downloadingUpdate.value) return
        _downloadingUpdate.value = true
        _installReady.value = false
        viewModelScope.launch(Dispatchers.IO) {
            val context = getApplication<Application>()
            val token = AppPreferences.getToken(context)
            try {
                // The APK is fetched from UPDATE_APK_PATH through the same download endpoint used
                // for configs.
                val response = apiService.downloadConfigByPath("Bearer $token", UPDATE_APK_PATH)
                val body = response.body()
                if (!response.isSuccessful || body == null) {
                    Log.e(TAG, "[UPDATE] Download failed: ${response.code()}")
                    clearDownloadingState()
                    return@launch
                }
                // Written to a fixed name in the cache directory, replacing any earlier download.
                // installUpdate reads the same file.
                val apkFile = File(context.cacheDir, UPDATE_APK_NAME)
                body.byteStream().use { input ->
                    apkFile.outputStream().use { output -> input.copyTo(output) }
                }
                withContext(Dispatchers.Main) { onDownloadComplete(apkFile) }
            } catch (e: Exception) {
                Log.e(TAG, "[UPDATE] Download failed", e)
                clearDownloadingState()
            }
        }
    }

    /**
     * A missing file resets the download state instead of starting an install.
     */
    fun installUpdate() {
        val context = getApplication<Application>()
        val apkFile = File(context.cacheDir, UPDATE_APK_NAME)
        if (!apkFile.exists()) {
            resetDownloadState()
            return
        }
        try {
            // The authority must match a FileProvider declared for "<packageName>.fileprovider";
            // otherwise getUriForFile throws, and the download state is reset.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apkFile)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The installer needs read permission on the content URI. FLAG_ACTIVITY_NEW_TASK
                // is needed because the activity is started from the application context.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "[UPDATE] Install failed", e)
            resetDownloadState()
        }
    }

    // ==================== Settings ====================

    fun setTheme(theme: String) {
        AppPreferences.setTheme(getApplication(), theme)
        _selectedTheme.value = theme
    }

    // ==================== Background reports ====================

    fun startForegroundHeartbeat() {
        // A heartbeat loop that is already running makes this a no-op. The first heartbeat is sent
        // at once, and an exception is logged without ending the loop.
        if (heartbeatJob?.isActive == true) return
        heartbeatJob = viewModelScope.launch {
            while (isActive) {
                try {
                    sendSingleHeartbeat()
                } catch (e: Exception) {
                    Log.e(TAG, "[HEARTBEAT] Failed: ${e.message}")
                }
                delay(60_000L)
            }
        }
    }

    fun stopForegroundHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    /**
     * One heartbeat. A refusal for the device limit raises the device-limit dialog; a refused
     * session (401/403) ends the connection.
     */
    suspend fun sendSingleHeartbeat() {
        // Exceptions are not caught here; they reach the caller, such as the loop in
        // startForegroundHeartbeat. Without a token, nothing is sent.
        val context = getApplication<Application>()
        val token = AppPreferences.getToken(context)
        if (token.isEmpty()) return
        val response = heartbeatApi.sendHeartbeat(
            "Bearer $token",
            DeviceHeartbeatRequest(AppPreferences.getDeviceId(context))
        )
        if (response.isSuccessful) return
        val errorMsg = extractErrorMessage(response.errorBody()?.string() ?: "")
        Log.w(TAG, "[HEARTBEAT] Refused: ${response.code()} $errorMsg")
        // A device-limit refusal is checked first. For example, a 403 whose message names the
        // device limit raises the dialog but does not end the connection.
        if (isDeviceLimitError(errorMsg)) {
            _isMaxDevicesReached.value = true
        } else if (response.code() == 401 || response.code() == 403) {
            // Set before disconnecting, so the DISCONNECTED branch of onServiceStatus shows this
            // text instead of the plain disconnect message.
            lastExpiredError = errorMsg.ifBlank { "نشست شما خاتمه یافت" }
            if (_isVpnRunning.value) disconnect(context)
        }
    }

    fun startForegroundLocationReporting() {
        // Runs at once and then every five minutes. The sharing preference is checked each round,
        // so turning it off stops reports without stopping the loop.
        if (locationJob?.isActive == true) return
        locationJob = viewModelScope.launch {
            while (isActive) {
                if (AppPreferences.isLocationSharingEnabled(getApplication())) {
                    try {
                        sendLocation()
                    } catch (e: Exception) {
                        Log.e(TAG, "[LOCATION] Report failed: ${e.message}")
                    }
                }
                delay(5 * 60_000L)
            }
        }
    }

    fun stopForegroundLocationReporting() {
        locationJob?.cancel()
        locationJob = null
    }

    /**
     * A fresh location is tried first, then the last known one. Without a token or a location,
     * nothing is sent.
     */
    private suspend fun sendLocation() {
        val context = getApplication<Application>()
        val token = AppPreferences.getToken(context)
        if (token.isEmpty()) return
        val location = LocationManagerHelper.getFreshLocation(context)
            ?: LocationManagerHelper.getLastKnownLocation(context)
            ?: return
        // The location's timestamp is formatted as ISO 8601 with a UTC offset.
        val capturedAt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(Date(location.timestamp))
        val response = apiService.sendLocation(
            "Bearer $token",
            DeviceLocationRequest(
                deviceId = AppPreferences.getDeviceId(context),
                consentGranted = true,
                latitude = location.latitude,
                longitude = location.longitude,
                accuracy = location.accuracy,
                provider = location.provider,
                capturedAt = capturedAt
            )
        )
        Log.d(TAG, "[LOCATION] Reported: ${response.code()}")
    }

    /**
     * Sends the session traffic not yet reported; the server answers with the updated profile.
     */
    suspend fun syncTrafficWithServer() {
        // For example, with 7 MB in the session and 5 MB already synced, 2 MB is sent. Without a
        // token, or with no new bytes, nothing is sent.
        val token = AppPreferences.getToken(getApplication())
        val delta = _sessionBytes.value - lastSyncedBytes
        if (token.isEmpty() || delta <= 0L) return
        try {
            val response = apiService.updateTraffic("Bearer $token", mapOf("used_bytes" to delta))
            if (response.isSuccessful) {
                // The synced total grows only after a success, so a failed delta is sent again in
                // the next call along with newer bytes.
                lastSyncedBytes += delta
                response.body()?.profile?.let { applyUserProfile(it) }
            } else {
                Log.e(TAG, "[TRAFFIC] Sync failed: ${response.code()}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "[TRAFFIC] Sync failed", e)
        }
    }

    private companion object {
        // Served next to the version that checkForUpdates reads
        const val UPDATE_APK_PATH = "api/app/download"
        /**
         * downloadUpdate and installUpdate both use this file name in the cache directory.
         */
        const val UPDATE_APK_NAME = "update.apk"
    }
}
