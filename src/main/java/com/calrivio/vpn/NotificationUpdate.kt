/*
 * Stores an incoming announcement in view-model state, treating the link "referral_reward" as a
 * referral gift and any other link as a general notice. A non-empty message that differs from the
 * persisted one is saved and clears its dismissed flag, so it shows again.
 */
package com.calrivio.vpn

import android.util.Log

internal fun VpnViewModel.updateNotifications(newLink: String, newMsg: String) {
    if (newLink == "referral_reward") {
        val lastMsg = AppPreferences.getLastReferralGiftMessage(getApplication())
        if (newMsg.isNotEmpty() && newMsg != lastMsg) {
            Log.d(TAG, "[NOTIFICATION] New Referral Gift detected. Resetting Dismiss.")
            AppPreferences.saveLastReferralGiftMessage(getApplication(), newMsg)
            setReferralGiftDismissed(false)
        }
        _referralGiftMessage.value = newMsg
    } else {
        val lastMsg = AppPreferences.getLastNotificationMessage(getApplication())
        val lastLink = AppPreferences.getLastNotificationLink(getApplication())
        // A general notice is new if its text or its link changed. An empty message never triggers
        // a system notification, but still overwrites the shown state below.
        if (newMsg.isNotEmpty() && (newMsg != lastMsg || newLink != lastLink)) {
            Log.d(TAG, "[NOTIFICATION] New General content detected. Activating Glow and showing system notification.")
            AppPreferences.saveLastNotification(getApplication(), newMsg, newLink)
            setNotificationDismissed(false)
            ChatNotificationHelper.showAnnouncementNotification(getApplication(), newMsg)
        }
        _notificationMessage.value = newMsg
        _notificationLink.value = newLink
    }
    // Runs after either branch has set its state fields.
    updateNotificationGlow()
}
