/*
 * Ends an update check by resetting the view model's checking flag to false.
 */
package com.calrivio.vpn

import kotlinx.coroutines.CoroutineScope

internal class CheckForUpdatesClearFlag(
    private val viewModel: VpnViewModel
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        viewModel._checkingUpdate.value = false
    }
}
