/*
 * Polls the backend for new support-ticket messages and general announcements and turns them into
 * system notifications. checkAndShowNotifications runs the ticket check, then the announcement
 * check. The ticket path can register a guest, then fetches tickets and picks one ticket. It sends
 * delivered receipts for staff messages under a shared mutex, notifies for admin messages newer
 * than the stored last-handled id, and moves that id forward. State shared across calls lives in
 * AppPreferences: guest id, last-handled message id, unread count, per-message delivered flags and
 * the last announcement. Both show methods create their loud or silent channel on demand and post
 * with an id derived from the clock.
 */
package com.calrivio.vpn

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.gson.Gson
import kotlinx.coroutines.sync.withLock

object ChatNotificationHelper {

    /**
     * Both checks suspend and run one after the other, so announcements are fetched only after the
     * ticket check has finished or failed.
     */
    suspend fun checkAndShowNotifications(context: Context) {
        checkSupportTickets(context)
        checkAndShowGeneralAnnouncements(context)
    }

    private suspend fun checkSupportTickets(context: Context) {
        try {
            // While HefaVpnService.isSupportVisible is set, the method returns before any network
            // call, so nothing is fetched, receipted or notified in that pass.
            if (HefaVpnService.isSupportVisible) return
            val apiService = ApiService.create()
            var deviceId = AppPreferences.getDeviceId(context)
            val isLoggedIn = AppPreferences.isLoggedIn(context)
            val token = AppPreferences.getToken(context)
            // authToken is null for guests and for a logged-in session with an empty token;
            // getTickets then gets only deviceId.
            val authToken = if (isLoggedIn && token.isNotEmpty()) "Bearer $token" else null
            
            // Register as a guest if no guest id is stored yet
            if (!isLoggedIn) {
                val guestId = AppPreferences.getGuestId(context)
                // -1 means no guest id is stored, so registration is retried on every check until
                // one is saved. A failure is only logged, and the ticket fetch still runs.
                if (guestId == -1) {
                    try {
                        val response = apiService.registerGuest(
                            GuestRegistrationRequest(
                                deviceId = deviceId,
                                androidId = deviceId,
                                model = Build.MODEL,
                                platform = "android"
                            )
                        )
                        // Both the HTTP status and the body's success flag must hold; a null
                        // guestId in the body saves nothing.
                        if (response.isSuccessful && response.body()?.success == true) {
                            response.body()?.guestId?.let { AppPreferences.saveGuestId(context, it) }
                        }
                    } catch (e: Exception) {
                        Log.e("ChatNotifHelper", "Guest registration check failed", e)
                    }
                }
            }

            val response = apiService.getTickets(authToken, deviceId)
            if (!response.isSuccessful) return

            val tickets = response.body()?.tickets
            // Takes the first ticket whose status is not "closed", or else the first ticket of any
            // status. For example, statuses [closed, open] pick the second ticket. A null or empty
            // list leads to empty messages and an early return.
            val latestTicket = tickets?.firstOrNull { it.status != "closed" } ?: tickets?.firstOrNull()
            val messages = latestTicket?.messages ?: emptyList()
            if (messages.isEmpty()) return

            // Treat 'admin' as staff for notifications
            val staffMessages = messages.filter { it.senderType == "admin" }

            // Identify if this session is user or guest mode
            var userId: Int? = if (isLoggedIn) {
                // A blank profile, a parse failure or an id of 0 or less all give a null userId.
                try {
                    val json = AppPreferences.getUserProfile(context)
                    if (json.isNullOrBlank()) null
                    else Gson().fromJson(json, UserProfile::class.java)?.id?.takeIf { it > 0 }
                } catch (e: Exception) { null }
            } else null

            // User mode needs a login and a positive userId. A logged-in session without a usable
            // profile is neither user nor guest mode, so registration and delivered receipts are
            // skipped for it.
            val isUserMode = isLoggedIn && (userId ?: 0) > 0

            if (staffMessages.isNotEmpty()) {
                // Ensuring registration in backend
                // ONLY call if in Guest mode OR (User mode with identified userId)
                if (!isLoggedIn || isUserMode) {
                    // Registration runs only when the ticket holds at least one admin message.
                    AppPreferences.ensureDeviceRegisteredAndConnected(context, isUserMode, userId, apiService)
                }
            }

            // --- AUTO-MARK AS DELIVERED ---
            // Iterate through all staff messages and send delivered status if not already sent
            for (msg in staffMessages) {
                // If it's already read on server, it's definitely delivered
                val isReadOnServer = msg.isRead == true || msg.deliveryStatus?.lowercase() == "read" || msg.status?.lowercase() == "read"
                // A message read on the server counts as delivered. The comparisons are
                // lowercased, so "READ" and "Delivered" match.
                val isDeliveredOnServer = isReadOnServer || msg.deliveryStatus?.lowercase() == "delivered"
                
                // If we are logged in without an identified user, DO NOT send delivered receipts
                if (isLoggedIn && !isUserMode) continue

                // Check local preference
                val isAlreadyMarkedLocal = isDeliveredOnServer || AppPreferences.isMessageDelivered(context, isUserMode, userId, msg.id)
                // This unlocked check is a fast path; the check is repeated inside the lock
                // because another coroutine may have marked the message while this one waited.
                if (!isAlreadyMarkedLocal) {
                    // Check if it's already being sent (prevent concurrent double-sending)
                    val lock = AppPreferences.getDeliveredMutex()
                    lock.withLock {
                        if (!AppPreferences.isMessageDelivered(context, isUserMode, userId, msg.id)) {
                            try {
                                // Only a CredentialResult.Success with a non-blank credential is
                                // used. Otherwise the message stays unmarked and is tried again on
                                // the next check.
                                val credential = (AppPreferences.getChatCredential(context, if (isUserMode) ChatMode.USER else ChatMode.GUEST, userId) as? CredentialResult.Success)?.credential
                                if (!credential.isNullOrBlank()) {
                                    // Send to server (receives as delivered)
                                    val response = if (isUserMode) {
                                        // In user mode without authToken, response stays null, so
                                        // the message is not marked.
                                        if (!authToken.isNullOrBlank()) {
                                            apiService.markUserMessageDelivered(authToken, credential, msg.id)
                                        } else null
                                    } else {
                                        apiService.markGuestMessageDelivered(credential, msg.id)
                                    }
                                    // The local flag is set only when both the HTTP status and the
                                    // body's success flag hold, so failed sends are retried.
                                    if (response?.isSuccessful == true && response.body()?.success == true) {
                                        // Update local preference ONLY on success
                                        AppPreferences.markMessageDelivered(context, isUserMode, userId, msg.id)
                                    }
                                }
                            } catch (e: Exception) {
                                Log.e("ChatNotifHelper", "Failed to send background delivered receipt for msg ${msg.id}", e)
                                // Do NOT call markMessageDelivered here to allow retry
                            }
                        }
                    }
                }
            }
            // --------------------------------------------

            val lastHandledMessageId = AppPreferences.getLastHandledMessageId(context)
            // On the first run (-1), nothing is notified and existing history only sets the
            // baseline. Example: last handled 40 and admin ids 38, 41, 42 give newMessages [41,
            // 42] and add 2 to the unread count.
            val newMessages = if (lastHandledMessageId == -1L) emptyList() 
                             else messages.filter { it.id > lastHandledMessageId && it.senderType == "admin" }

            if (newMessages.isNotEmpty()) {
                // Uses the last message in server order, which need not be the highest id.
                val latestText = newMessages.lastOrNull()?.message ?: ""
                showGlobalNotification(context, latestText)

                // Increment unread count
                val currentCount = AppPreferences.getUnreadCount(context)
                AppPreferences.saveUnreadCount(context, currentCount + newMessages.size)
                ChatWidgetProvider.updateAllWidgets(context)
            }

            // The maximum covers all messages, the user's own included, and the id is saved only
            // when larger, so it never moves back. Example: last handled 40 and ids up to 45 store
            // 45.
            val maxId = messages.maxOfOrNull { it.id.toLong() } ?: lastHandledMessageId
            if (maxId > lastHandledMessageId || lastHandledMessageId == -1L) {
                AppPreferences.saveLastHandledMessageId(context, maxId)
            }

        } catch (e: Exception) {
            // Any exception ends the pass. If it happens before the last-handled id is saved, the
            // same messages are considered again next time.
            Log.e("ChatNotifHelper", "Check tickets error", e)
        }
    }

    /**
     * Without a token, the method returns before any request, so guests get no announcements.
     * ApiService.create and getToken run outside the try block.
     */
    suspend fun checkAndShowGeneralAnnouncements(context: Context) {
        val apiService = ApiService.create()
        val token = AppPreferences.getToken(context)
        if (token.isEmpty()) return

        try {
            val response = apiService.getNotifications("Bearer $token")
            if (response.isSuccessful) {
                val notif = response.body()
                val newMsg = notif?.message ?: ""
                val newLink = notif?.link ?: ""

                // Empty messages and the "referral_reward" link are never shown as announcements.
                if (newMsg.isNotEmpty() && newLink != "referral_reward") {
                    val lastGeneralMsg = AppPreferences.getLastNotificationMessage(context)
                    val lastGeneralLink = AppPreferences.getLastNotificationLink(context)

                    // Deduplicates on the message and link pair: the same text with a new link
                    // notifies again. The dismissed flag is also reset.
                    if (newMsg != lastGeneralMsg || newLink != lastGeneralLink) {
                        AppPreferences.saveLastNotification(context, newMsg, newLink)
                        AppPreferences.setNotificationDismissed(context, false)
                        showAnnouncementNotification(context, newMsg)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("ChatNotifHelper", "Check general announcements error", e)
        }
    }

    fun showGlobalNotification(context: Context, message: String) {
        val isSoundEnabled = AppPreferences.isNotificationSoundEnabled(context)
        // On Android O and later, a channel's sound settings cannot be changed once created, so
        // each preference has its own channel id and only a missing channel is created.
        val channelId = if (isSoundEnabled) "chat_messages_v11_loud" else "chat_messages_v11_silent"
        val channelName = if (isSoundEnabled) "پیام‌های پشتیبانی (با صدا)" else "پیام‌های پشتیبانی (بی‌صدا)"
        
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel(channelId) == null) {
                val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
                channel.description = "اعلان پیام‌های جدید چت"
                channel.enableLights(true)
                
                if (isSoundEnabled) {
                    channel.enableVibration(true)
                } else {
                    channel.enableVibration(false)
                    channel.setSound(null, null)
                    // A pattern of a single zero gives no vibration on the silent channel.
                    channel.vibrationPattern = longArrayOf(0L)
                }
                
                notificationManager.createNotificationChannel(channel)
            }
        }
        
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("navigate_to", "support")
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every chat notification share one
        // PendingIntent, and the latest extras replace the earlier ones.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent, 
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = androidx.core.app.NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.notif)
            .setContentTitle("پیام جدید از پشتیبانی")
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        // The builder defaults govern sound on pre-O devices, which have no channels; on O and
        // later, the channel's settings apply.
        if (isSoundEnabled) {
            builder.setDefaults(android.app.Notification.DEFAULT_ALL)
        } else {
            builder.setDefaults(android.app.Notification.DEFAULT_LIGHTS)
            builder.setSound(null)
            builder.setVibrate(longArrayOf(0L))
        }

        // The id comes from the current millisecond truncated to Int, so each message gets a
        // separate notification instead of replacing the last. Two posts in the same millisecond
        // share an id.
        notificationManager.notify(System.currentTimeMillis().toInt(), builder.build())
    }

    fun showAnnouncementNotification(context: Context, message: String) {
        val isSoundEnabled = AppPreferences.isNotificationSoundEnabled(context)
        val channelId = if (isSoundEnabled) "announcement_messages_v1_loud" else "announcement_messages_v1_silent"
        val channelName = if (isSoundEnabled) "اطلاعیه‌های مدیریت (با صدا)" else "اطلاعیه‌های مدیریت (بی‌صدا)"
        
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel(channelId) == null) {
                val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
                channel.description = "اعلان پیام‌های جدید اطلاع‌رسانی مدیریت"
                channel.enableLights(true)
                
                if (isSoundEnabled) {
                    channel.enableVibration(true)
                } else {
                    channel.enableVibration(false)
                    channel.setSound(null, null)
                    channel.vibrationPattern = longArrayOf(0L)
                }
                
                notificationManager.createNotificationChannel(channel)
            }
        }
        
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("navigate_to", "home")
        }
        // Request code 1002 keeps this PendingIntent apart from the chat one (code 0). Otherwise
        // the two would match, and the "home" extra would replace "support".
        val pendingIntent = PendingIntent.getActivity(
            context, 1002, intent, 
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = androidx.core.app.NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.notif)
            .setContentTitle("پیام جدید اطلاع‌رسانی")
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        if (isSoundEnabled) {
            builder.setDefaults(android.app.Notification.DEFAULT_ALL)
        } else {
            builder.setDefaults(android.app.Notification.DEFAULT_LIGHTS)
            builder.setSound(null)
            builder.setVibrate(longArrayOf(0L))
        }

        // The +1 keeps this id apart from a chat notification posted in the same millisecond.
        notificationManager.notify((System.currentTimeMillis() + 1).toInt(), builder.build())
    }
}
