/*
 * Sends a read receipt for one admin message, using the user or guest endpoint according to mode,
 * and removes the message id from processedReadIds when the send does not succeed.
 */
package com.calrivio.vpn

import android.util.Log
import retrofit2.Response

private suspend fun SupportViewModel.markReadReceipt(mode: String, adminMsg: TicketMessage) {
    try {
        val isUser = mode == "user"
        val chatMode = if (isUser) ChatMode.USER else ChatMode.GUEST
        val userId = if (isUser) extractUserId() else null
        // Any lookup result other than Success gives a null credential, and the request is still
        // sent.
        val credential = (AppPreferences.getChatCredential(context, chatMode, userId) as? CredentialResult.Success)?.credential
        val token = if (isUser) AppPreferences.getToken(context) else null

        val response: Response<*> = if (isUser) {
            // With no stored token the header is null, not a bare "Bearer".
            val authHeader = if (token != null) "Bearer $token" else null
            apiService.markUserMessageRead(authHeader, credential, adminMsg.id)
        } else {
            apiService.markGuestMessageRead(credential, adminMsg.id)
        }

        // On failure the id is no longer treated as processed
        if (!response.isSuccessful) {
            processedReadIds.remove(adminMsg.id)
        }
    } catch (e: Exception) {
        // A thrown error, such as a network failure, removes the id just as an unsuccessful
        // response does.
        processedReadIds.remove(adminMsg.id)
        Log.e("SupportVM", "Failed to send read receipt for msg ${adminMsg.id}", e)
    }
}
