/*
 * Marks an admin-message confirmation as in progress and clears any error left from a previous
 * attempt.
 */
package com.calrivio.vpn

import kotlinx.coroutines.CoroutineScope

internal class ConfirmAdminMessageStart(
    private val viewModel: VpnViewModel
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        viewModel._isConfirmingAdminMessage.value = true
        viewModel._adminMessageError.value = null
    }
}
