/*
 * Clears the confirming flag and error, then removes the message with messageId from the
 * admin-message queue.
 */
package com.calrivio.vpn

import kotlinx.coroutines.CoroutineScope

internal class ConfirmAdminMessageRemove(
    private val viewModel: VpnViewModel,
    private val messageId: Int
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        viewModel._isConfirmingAdminMessage.value = false
        viewModel._adminMessageError.value = null
        // Every entry with that id is dropped.
        viewModel._adminMessagesQueue.value = viewModel._adminMessagesQueue.value.filter { it.id != messageId }
    }
}
