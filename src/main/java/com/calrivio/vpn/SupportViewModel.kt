/*
 * Runs a support chat for one mode at a time: the mode "user" uses the profile id and bearer
 * token, and any other mode takes the guest path. initSupport starts a session by clearing the old
 * one, registering the device, fetching once and starting a 5-second polling loop. A private
 * realtime channel makes the session react sooner. fetchMessages is the hub: it picks the ticket,
 * sends delivered and read receipts for admin messages, raises notifications for new admin
 * messages, and publishes the list through supportState. activeMode is shared state that is
 * checked before and after each network step, so a late result from a stopped or switched session
 * is dropped.
 */
package com.calrivio.vpn

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.Gson
import com.pusher.client.Pusher
import com.pusher.client.PusherOptions
import com.pusher.client.channel.Channel
import com.pusher.client.channel.PrivateChannelEventListener
import com.pusher.client.channel.PusherEvent
import com.pusher.client.connection.ConnectionEventListener
import com.pusher.client.connection.ConnectionStateChange
import com.pusher.client.util.HttpChannelAuthorizer
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SupportViewModel(application: Application) : AndroidViewModel(application) {
    internal val apiService = ApiService.create()
    internal val context = application.applicationContext

    /**
     * Starts Idle, and stopSupport sets it back to Idle. initSupport sets Loading, and
     * fetchMessages and sendMessage set Success or Error.
     */
    private val _supportState = MutableStateFlow<SupportState>(SupportState.Idle)
    val supportState: StateFlow<SupportState> = _supportState

    /**
     * True only while a sendMessage coroutine runs; both its early-return path and its finally
     * block reset it to false.
     */
    private val _isSending = MutableStateFlow(false)
    val isSending: StateFlow<Boolean> = _isSending

    private var pollingJob: Job? = null
    /**
     * Cleared by stopPolling; the polling loop tests it along with job cancellation, so a loop
     * that is not yet cancelled still stops.
     */
    private var isPolling = false
    /**
     * Null when no session is active. Each fetch compares it with its own mode to decide whether
     * its result still applies.
     */
    private var activeMode: String? = null
    /**
     * Highest message id already seen. -1 means nothing has been handled yet, which suppresses
     * notifications on the first fetch. initSupport loads it from preferences.
     */
    private var lastHandledMessageId: Long = -1L
    /**
     * Null makes the next sendMessage create a ticket instead of replying to one.
     */
    private var currentTicketId: Int? = null
    /**
     * Ids of admin messages whose delivered receipt is either done or in flight. These sets are
     * synchronized because IO coroutines add and remove entries concurrently.
     */
    private val processedDeliveredIds = Collections.synchronizedSet(mutableSetOf<Int>())
    /**
     * Same rule as processedDeliveredIds, but for read receipts; an id is removed again when its
     * request fails, so a later fetch retries it.
     */
    internal val processedReadIds = Collections.synchronizedSet(mutableSetOf<Int>())
    /**
     * Read receipts are only sent while this is true.
     */
    private var isViewingChat = false
    
    /**
     * pusher and channel are set together by setupReverb, and that method treats both being
     * non-null as already subscribed.
     */
    private var pusher: Pusher? = null
    private var channel: Channel? = null

    /**
     * Refetches only on a false-to-true change during an active session, so admin messages that
     * arrived unseen get their read receipts at once, without waiting for the next poll.
     */
    fun setChatViewing(isViewing: Boolean) {
        val wasViewing = isViewingChat
        isViewingChat = isViewing
        
        if (isViewing && !wasViewing) {
            activeMode?.let { mode ->
                viewModelScope.launch { fetchMessages(mode) }
            }
        }
    }

    /**
     * Serializes fetchMessages, because polling, realtime events, sendMessage and setChatViewing
     * can all start a fetch at the same time.
     */
    private val fetchMutex = Mutex()
    
    // Listens for notification sound setting changes
    private val soundSettingReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        }
    }

    /**
     * Drops the broadcast registration and disconnects the realtime client when the ViewModel is
     * destroyed.
     */
    override fun onCleared() {
        super.onCleared()
        LocalBroadcastManager.getInstance(context).unregisterReceiver(soundSettingReceiver)
        stopSupport()
    }

    /**
     * Must be called before fetches or sends for a mode will do anything, because fetchMessages
     * and startPolling return early unless activeMode matches.
     */
    fun initSupport(mode: String) {
        // Tear down any previous session before starting a new one
        stopSupport() 

        LocalBroadcastManager.getInstance(context).registerReceiver(
            soundSettingReceiver,
            IntentFilter("com.calrivio.vpn.NOTIF_SOUND_CHANGED")
        )
        
        // stopSupport has just set activeMode to null, so this branch runs on each call and the
        // screen shows Loading until the first fetch ends.
        if (activeMode != mode) {
            _supportState.value = SupportState.Loading
            currentTicketId = null
        }

        activeMode = mode
        isViewingChat = false

        // The numbered steps run in order inside one coroutine. The first fetch therefore
        // completes before polling starts, and polling then waits its first 5 s.
        viewModelScope.launch {
            
            // Always reset unread count and update widgets when starting a session
            AppPreferences.saveUnreadCount(context, 0)
            ChatWidgetProvider.updateAllWidgets(context)

            val userId = if (mode == "user") extractUserId() else null
            
            // A user session needs a positive profile id. A null result from extractUserId already
            // covers a missing, unparsable or non-positive id.
            if (mode == "user" && (userId == null || userId <= 0)) {
                 _supportState.value = SupportState.Error("خطا در شناسایی حساب کاربری")
                 return@launch
            }

            // Restored from storage so a message that was already notified before a restart is not
            // notified again.
            lastHandledMessageId = AppPreferences.getLastHandledMessageId(context)

            // 1. Ensure Device is Registered & Connected
            ensureDeviceRegisteredAndConnected(mode, userId)

            // 2. Initial Fetch
            fetchMessages(mode)

            // 3. Start polling (the Reverb connection is made in ensureDeviceRegisteredAndConnected)
            startPolling(mode)
        }
    }

    /**
     * Returns the chat device id, where a value of 0 or less means registration failed;
     * sendMessage relies on this. Realtime is only set up for a positive id and a non-blank
     * credential.
     */
    private suspend fun ensureDeviceRegisteredAndConnected(mode: String, userId: Int?): Long {
        val isUser = mode == "user"
        val chatDeviceId = AppPreferences.ensureDeviceRegisteredAndConnected(context, isUser, userId, apiService)
        
        if (chatDeviceId > 0) {
            val chatMode = if (isUser) ChatMode.USER else ChatMode.GUEST
            // Any result other than Success is treated as having no credential, which skips the
            // realtime setup.
            val credential = when (val result = AppPreferences.getChatCredential(context, chatMode, userId)) {
                is CredentialResult.Success -> result.credential
                else -> null
            }
            
            if (!credential.isNullOrBlank()) {
                setupReverb(mode, userId, chatDeviceId, credential)
            }
        }
        return chatDeviceId
    }

    /**
     * Reads the stored profile JSON and returns its id only when it is positive. A blank profile,
     * a parse error or an id of 0 or less all yield null.
     */
    internal fun extractUserId(): Int? {
        return try {
            val json = AppPreferences.getUserProfile(context)
            if (json.isBlank()) return null
            Gson().fromJson(json, UserProfile::class.java)?.id
                ?.takeIf { it > 0 }
        } catch (_: Exception) { null }
    }

    internal suspend fun fetchMessages(mode: String) {
        fetchMutex.withLock {
            // Checked inside the lock because a fetch queued behind another may start after the
            // session has stopped or switched mode.
            if (activeMode != mode) return@withLock
            val userId = if (mode == "user") extractUserId() else null
            
            // Repeated on each fetch, so a realtime subscription that failed earlier is retried.
            // setupReverb returns at once when already subscribed.
            ensureDeviceRegisteredAndConnected(mode, userId)

            // Guests send no Authorization header.
            val authToken =
                if (mode == "user") "Bearer ${AppPreferences.getToken(context)}" else null
            val deviceId = AppPreferences.getDeviceId(context)

            try {
                val response = apiService.getTickets(authToken, deviceId)
                // Checked again after the request, because the session may have changed while it
                // was in flight.
                if (activeMode == mode) {
                    if (response.isSuccessful) {
                        // Use the first open ticket, falling back to the first ticket
                        val ticket = response.body()?.tickets?.firstOrNull { it.status != "closed" } ?: response.body()?.tickets?.firstOrNull()

                        if (ticket != null) {
                            currentTicketId = ticket.id
                            // Sorted by ascending id, so the last element is the newest and the
                            // state list is in chat order.
                            val messages = (ticket.messages ?: emptyList()).sortedBy { it.id }
                            val userName = ticket.vpnUser?.username

                            // Handle status updates (ticks)
                            messages.filter { it.senderType == "admin" }.forEach { msg ->
                                val isReadByServer = (msg.isRead == true) ||
                                        (msg.deliveryStatus?.lowercase() == "read") ||
                                        (msg.status?.lowercase() == "read")
                                val isDeliveredByServer = isReadByServer ||
                                        (msg.deliveryStatus?.lowercase() == "delivered")
                            
                                // A message counts as read by the server when isRead is true or
                                // when deliveryStatus or status is "read" in any letter case. Read
                                // implies delivered; otherwise deliveryStatus "delivered" alone
                                // counts as delivered. Both cases are recorded so no receipt is
                                // sent for them.
                                if (isReadByServer) {
                                    processedReadIds.add(msg.id) // Stop blue ticks/notifications
                                    processedDeliveredIds.add(msg.id) // Also mark as delivered
                                } else if (isDeliveredByServer) {
                                    processedDeliveredIds.add(msg.id) // Stop white ticks/notifications
                                }

                                val isUser = mode == "user"
                                val uId = if (isUser) extractUserId() else null
                                // Delivered receipts are also kept in preferences per mode and
                                // user, so they survive a restart when the in-memory sets are
                                // empty.
                                val isMsgStorageDelivered = AppPreferences.isMessageDelivered(context, isUser, uId, msg.id)
                                
                                // A delivered receipt is needed only when neither memory nor
                                // storage has it. A stored receipt is copied into memory so later
                                // checks skip storage.
                                val needsDelivered = !processedDeliveredIds.contains(msg.id) && !isMsgStorageDelivered
                                if (isMsgStorageDelivered) {
                                    processedDeliveredIds.add(msg.id)
                                }

                                // Only takes effect in the else-if below. When a delivered receipt
                                // is still needed, the read receipt is sent after it succeeds.
                                val needsRead = isViewingChat && !processedReadIds.contains(msg.id)

                                // Claiming the id before launching keeps the next fetch from
                                // starting a duplicate request; each failure path below removes it
                                // again.
                                if (needsDelivered) {
                                    processedDeliveredIds.add(msg.id)
                                    viewModelScope.launch(Dispatchers.IO) {
                                        val mutex = AppPreferences.getDeliveredMutex()
                                        // A shared lock that makes the storage check and the
                                        // request atomic against other delivered senders. The lock
                                        // is released in the finally block on every path.
                                        mutex.lock()
                                        try {
                                            // Another coroutine may have stored the receipt while
                                            // this one waited for the lock.
                                            if (AppPreferences.isMessageDelivered(context, isUser, uId, msg.id)) return@launch
                                            
                                            // Without a valid user id, the id is released so a
                                            // later fetch can retry.
                                            if (isUser && (uId == null || uId <= 0)) {
                                                processedDeliveredIds.remove(msg.id)
                                                return@launch
                                            }

                                            try {
                                                val chatMode = if (isUser) ChatMode.USER else ChatMode.GUEST
                                                val currentCredential = (AppPreferences.getChatCredential(context, chatMode, uId) as? CredentialResult.Success)?.credential
                                                
                                                if (currentCredential.isNullOrBlank()) {
                                                    processedDeliveredIds.remove(msg.id)
                                                    return@launch
                                                }

                                                val token = if (isUser) AppPreferences.getToken(context) else null
                                                if (isUser && token.isNullOrBlank()) {
                                                    processedDeliveredIds.remove(msg.id)
                                                    return@launch
                                                }
                                                
                                                val authText = if (token != null) "Bearer $token" else null
                                                
                                                val resp = if (isUser) {
                                                    apiService.markUserMessageDelivered(authText, currentCredential, msg.id)
                                                } else {
                                                    apiService.markGuestMessageDelivered(currentCredential, msg.id)
                                                }
                                                
                                                // Both HTTP success and success == true in the body
                                                // are required before the receipt is stored;
                                                // anything else releases the id for a retry.
                                                if (resp.isSuccessful && resp.body()?.success == true) {
                                                    AppPreferences.markMessageDelivered(context, isUser, uId, msg.id)
                                                    
                                                    // Once delivered and in view, send the read receipt right away
                                                    if (isViewingChat && !processedReadIds.contains(msg.id)) {
                                                        // Claimed before the request so a fetch running in
                                                        // parallel does not send the same read receipt.
                                                        processedReadIds.add(msg.id)
                                                        val readResp = if (isUser) {
                                                            apiService.markUserMessageRead(authText, currentCredential, msg.id)
                                                        } else {
                                                            apiService.markGuestMessageRead(currentCredential, msg.id)
                                                        }
                                                        
                                                        if (!readResp.isSuccessful) {
                                                            processedReadIds.remove(msg.id)
                                                        }
                                                    }
                                                } else {
                                                    // Allow a retry on a later fetch
                                                    processedDeliveredIds.remove(msg.id)
                                                }
                                            } catch (e: Exception) {
                                                // A thrown error releases both ids, so the next
                                                // fetch attempts the whole delivered-then-read
                                                // sequence again.
                                                processedDeliveredIds.remove(msg.id)
                                                processedReadIds.remove(msg.id)
                                                Log.e("SupportVM", "Failed to send delivered receipt for msg ${msg.id}", e)
                                            }
                                        } finally {
                                            mutex.unlock()
                                        }
                                    }
                                } else if (needsRead) {
                                    // Used when delivery is already settled and the chat is in
                                    // view. The id is claimed first and released on a missing
                                    // credential, an HTTP failure or an exception.
                                    processedReadIds.add(msg.id)
                                    viewModelScope.launch(Dispatchers.IO) {
                                        try {
                                            val readAsUser = mode == "user"
                                            val readUserId = if (readAsUser) extractUserId() else null
                                            val chatMode = if (readAsUser) ChatMode.USER else ChatMode.GUEST
                                            val currentCredential = (AppPreferences.getChatCredential(context, chatMode, readUserId) as? CredentialResult.Success)?.credential

                                            if (currentCredential.isNullOrBlank()) {
                                                processedReadIds.remove(msg.id)
                                                return@launch
                                            }

                                            val readResp = if (readAsUser) {
                                                apiService.markUserMessageRead("Bearer ${AppPreferences.getToken(context)}", currentCredential, msg.id)
                                            } else {
                                                apiService.markGuestMessageRead(currentCredential, msg.id)
                                            }

                                            if (!readResp.isSuccessful) {
                                                processedReadIds.remove(msg.id)
                                            }
                                        } catch (e: Exception) {
                                            processedReadIds.remove(msg.id)
                                            Log.e("SupportVM", "Failed to send read receipt for msg ${msg.id}", e)
                                        }
                                    }
                                }
                            }

                            val lastMsg = messages.lastOrNull()
                            if (lastMsg != null) {
                                // messages is non-empty here, so maxOf does not throw.
                                val maxRemoteId = messages.maxOf { it.id.toLong() } // Convert to Long for stable comparison

                                // Example: lastHandledMessageId 40 with admin ids 41 and 42 gives
                                // two new messages. A user message with id 43 is left out of
                                // newMessages but still raises the max to 43.
                                val newMessages = if (lastHandledMessageId != -1L) {
                                    messages.filter { it.id.toLong() > lastHandledMessageId && it.senderType == "admin" }
                                } else {
                                    emptyList()
                                }

                                // Notification logic: Only show if the chat is not being viewed and support is not visible
                                if (newMessages.isNotEmpty() && !isViewingChat && !HefaVpnService.isSupportVisible) {
                                    // The notification shows the newest new admin text, or an
                                    // empty string when it has none. The unread count grows by the
                                    // number of new messages, which in the example above is 2.
                                    ChatNotificationHelper.showGlobalNotification(
                                        context,
                                        newMessages.last().message ?: ""
                                    )

                                    // Update widget unread count
                                    val currentUnread = AppPreferences.getUnreadCount(context)
                                    AppPreferences.saveUnreadCount(
                                        context,
                                        currentUnread + newMessages.size
                                    )
                                    ChatWidgetProvider.updateAllWidgets(context)
                                }

                                // The stored id only moves forward, or is set on the first fetch.
                                // On the first fetch nothing is notified, and later fetches
                                // compare against this value.
                                if (maxRemoteId > lastHandledMessageId || lastHandledMessageId == -1L) {
                                    lastHandledMessageId = maxRemoteId
                                    AppPreferences.saveLastHandledMessageId(
                                        context,
                                        maxRemoteId
                                    )
                                }
                            }

                            if (activeMode == mode) {
                                val currentState = _supportState.value
                                // A new Success is assigned only when the message list or user
                                // name differs by != from the current Success, or when the state
                                // is not a Success.
                                if (currentState !is SupportState.Success ||
                                    currentState.messages != messages ||
                                    currentState.userName != userName
                                ) {
                                    _supportState.value = SupportState.Success(messages, userName)
                                }
                            }
                        } else {
                            if (activeMode == mode) {
                                // A response with no tickets shows an empty chat rather than an
                                // error.
                                _supportState.value = SupportState.Success(emptyList(), null)
                            }
                        }
                    } else if (activeMode == mode) {
                        // An unsuccessful HTTP response becomes an error state, but only while the
                        // mode is still current.
                        _supportState.value = SupportState.Error("خطا در دریافت اطلاعات")
                    }
                }
            } catch (e: Exception) {
                android.util.Log.e("SupportVM", "Fetch error", e)
                if (activeMode == mode) {
                    // Network and parse exceptions are caught inside the lock, so the mutex is
                    // always released and polling continues.
                    _supportState.value = SupportState.Error("خطای شبکه")
                }
            }
        }
    }

    /**
     * Blank content is ignored. Otherwise the send runs on the IO dispatcher, and on success a
     * fetch brings in the sent message.
     */
    fun sendMessage(mode: String, content: String) {
        if (content.isBlank()) return

        viewModelScope.launch(Dispatchers.IO) {
            _isSending.value = true

            val userId = if (mode == "user") extractUserId() else null
            
            val chatDeviceId = ensureDeviceRegisteredAndConnected(mode, userId)
            // Sending needs a registered device. A failure here sets the error state and resets
            // isSending before returning.
            if (chatDeviceId <= 0) {
                android.util.Log.e("SupportVM", "Cannot send message: Device registration failed")
                _supportState.value = SupportState.Error("خطا در ثبت دستگاه؛ ارسال پیام امکان\u200cپذیر نیست")
                _isSending.value = false
                return@launch
            }

            val authToken =
                if (mode == "user") "Bearer ${AppPreferences.getToken(context)}" else null
            val deviceId = AppPreferences.getDeviceId(context)
            val guestId = AppPreferences.getGuestId(context)

            try {
                // Without a known ticket a new one is created, and the guest id is sent only when
                // it is not -1. Otherwise the message is a reply to currentTicketId.
                val response = if (currentTicketId == null) {
                    apiService.createTicket(
                        authToken,
                        CreateTicketRequest(
                            "پشتیبانی راد وی پی ان", content, deviceId,
                            if (guestId != -1) guestId.toString() else null
                        )
                    )
                } else {
                    apiService.replyTicket(
                        authToken, currentTicketId!!,
                        ReplyTicketRequest(content)
                    )
                }

                // The refetch fills currentTicketId with the new ticket, so the next send is a
                // reply.
                if (response.isSuccessful && response.body()?.success == true) {
                    fetchMessages(mode)
                } else {
                    _supportState.value = SupportState.Error("خطا در ارسال پیام")
                }
            } catch (e: Exception) {
                android.util.Log.e("SupportVM", "Send failed", e)
                _supportState.value = SupportState.Error("خطای شبکه در ارسال پیام")
            } finally {
                _isSending.value = false
            }
        }
    }

    /**
     * Stopping first ensures only one polling loop runs. The first poll waits 5 s because
     * initSupport has just fetched. A session stopped or switched to another mode meanwhile is
     * left as it is.
     */
    private fun startPolling(mode: String) {
        if (activeMode != mode) return
        stopPolling()
        isPolling = true
        pollingJob = viewModelScope.launch {
            // The delay comes first, so each fetch follows a 5 s wait. Example: start at t=0,
            // fetches at about 5 s, 10 s and so on, each plus the time the previous fetch took.
            while (isActive && activeMode == mode && isPolling) {
                delay(5000)
                fetchMessages(mode)
            }
        }
    }

    /**
     * Safe to call when no loop runs; all three steps work on null or false state.
     */
    fun stopPolling() {
        pollingJob?.cancel()
        pollingJob = null
        isPolling = false
    }

    /**
     * Resets every session field and disconnects the realtime client. Nulling pusher and channel
     * lets a later setupReverb subscribe again. The delivered and read id sets are kept.
     */
    fun stopSupport() {
        stopPolling()
        isViewingChat = false
        activeMode = null
        currentTicketId = null
        pusher?.disconnect()
        pusher = null
        channel = null
        _supportState.value = SupportState.Idle
    }

    /**
     * Synchronized because it can be reached at the same time from fetchMessages and from
     * sendMessage on the IO dispatcher, and both must not create two clients.
     */
    @Synchronized
    private fun setupReverb(mode: String, userId: Int?, chatDeviceId: Long, credential: String) {
        // Prevent double subscription
        if (pusher != null && channel != null) {
            // Both fields must be set to skip the setup. A pusher without a channel, left by a
            // failure after the client was created, is disconnected below and rebuilt.
            return
        }

        try {
            // Drop any previous connection before creating a new one
            pusher?.disconnect()
            
            // The base URL, host, port and TLS flag come from JVM system properties, each with a
            // default, so the defaults apply when a property is not set.
            val baseUrl = System.getProperty("calrivio.chat.url", "https://chat.example/api")
            val authEndpoint = if (mode == "user") {
                "$baseUrl/chat/user/broadcasting/auth"
            } else {
                "$baseUrl/chat/guest/broadcasting/auth"
            }

            // The server authorizes private channels through this endpoint. Each request sends the
            // chat credential and, in user mode, the bearer token when one exists.
            val authorizer = HttpChannelAuthorizer(authEndpoint)
            val headers = HashMap<String, String>()
            headers["X-Chat-Credential"] = credential
            
            if (mode == "user") {
                val token = AppPreferences.getToken(context)
                if (!token.isNullOrBlank()) {
                    headers["Authorization"] = "Bearer $token"
                }
            }
            authorizer.setHeaders(headers)

            val options = PusherOptions()
            options.setHost(System.getProperty("calrivio.reverb.host", "chat.example"))
            // The same port property sets both the secure and the plain WebSocket port; isUseTLS
            // picks which one is used.
            options.setWssPort(Integer.getInteger("calrivio.reverb.port", 443))
            options.setWsPort(Integer.getInteger("calrivio.reverb.port", 443))
            options.isUseTLS = System.getProperty("calrivio.reverb.tls", "true").toBoolean()
            options.setChannelAuthorizer(authorizer)

            val pusherKey = "YOUR_REVERB_APP_KEY"
            val newPusher = Pusher(pusherKey, options)
            pusher = newPusher

            newPusher.connect(object : ConnectionEventListener {
                override fun onConnectionStateChange(change: ConnectionStateChange) {
                    android.util.Log.d("SupportVM", "Reverb state: ${change.currentState}")
                }

                override fun onError(message: String?, code: String?, e: Exception?) {
                    android.util.Log.e("SupportVM", "Reverb connection error: $message", e)
                }
            })

            // Subscribe to Private Channel: private-chat.device.{chatDeviceId}
            val channelName = "private-chat.device.$chatDeviceId"
            // The channel name is taken from the positive chat device id that
            // ensureDeviceRegisteredAndConnected passed in.
            channel = newPusher.subscribePrivate(channelName)

            channel?.bind("chat.message.created", object : PrivateChannelEventListener {
                override fun onEvent(event: PusherEvent) {
                    android.util.Log.d("SupportVM", "New message via Reverb: ${event.data}")
                    viewModelScope.launch {
                        // The event payload is only logged; the full state is reloaded through
                        // fetchMessages, so receipts and notifications follow the same path as
                        // polling.
                        fetchMessages(mode)
                    }
                }

                override fun onSubscriptionSucceeded(channelName: String) {
                    android.util.Log.d("SupportVM", "Reverb Subscription Succeeded: $channelName")
                }

                override fun onAuthenticationFailure(message: String?, e: Exception?) {
                    android.util.Log.e("SupportVM", "Reverb Authentication Failure: $message", e)
                }
            })

        } catch (e: Exception) {
            // Setup errors are only logged, leaving polling as the only update path until a later
            // fetch retries the setup.
            android.util.Log.e("SupportVM", "Failed to setup Reverb", e)
        }
    }
}
