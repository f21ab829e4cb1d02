/*
 * Applies a fetched VersionInfo to the view model's update state: it stores it, ends the checking
 * flag, and compares version codes.
 */
package com.calrivio.vpn

import kotlinx.coroutines.CoroutineScope

internal class CheckForUpdatesApply(
    private val viewModel: VpnViewModel,
    private val info: VersionInfo
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        viewModel._serverVersion.value = info
        viewModel._checkingUpdate.value = false

        // Only a strictly higher server code counts, so a server code of 12 against an installed
        // 12 also hides the dialog.
        if (info.versionCode > BuildConfig.VERSION_CODE) {
            viewModel._updateAvailable.value = true
        } else {
            viewModel._updateAvailable.value = false
            viewModel._showUpdateDialog.value = false
        }
    }
}
