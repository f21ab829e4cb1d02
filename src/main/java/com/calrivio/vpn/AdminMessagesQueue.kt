/*
 * Appends unread admin messages to the model's queue, skipping any whose id is already queued,
 * which also drops repeats within the same batch.
 */
package com.calrivio.vpn

import android.util.Log

internal fun enqueueUnreadAdminMessages(
    model: VpnViewModel,
    unreadMessages: List<AdminCardMessage>
) {
    val currentQueue = model._adminMessagesQueue.value.toMutableList()
    var added = 0
    for (msg in unreadMessages) {
        if (currentQueue.none { it.id == msg.id }) {
            currentQueue.add(msg)
            added++
        }
    }
    if (added > 0) {
        // The list is a fresh copy from toMutableList, so the queued value changes only at this
        // assignment, and only when at least one message was new.
        model._adminMessagesQueue.value = currentQueue
        Log.d(model.TAG, "[ADMIN_MSG] Added $added message(s) to queue. Total queued: ${currentQueue.size}")
    }
}
