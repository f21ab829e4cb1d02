/*
 * Refetches support messages by passing the same mode straight to fetchMessages.
 */
package com.calrivio.vpn

private suspend fun SupportViewModel.refetchMessages(mode: String) {
    fetchMessages(mode)
}
