/*
 * Resets only the view model's update-checking flag; the scope argument is unused.
 */
package com.calrivio.vpn

import kotlinx.coroutines.CoroutineScope

internal class CheckForUpdatesClearFlagAgain(
    private val viewModel: VpnViewModel
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        viewModel._checkingUpdate.value = false
    }
}
