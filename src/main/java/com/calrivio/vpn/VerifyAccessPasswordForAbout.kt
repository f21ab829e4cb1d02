/*
 * Checks the typed admin password through the view model; a match swaps the access-password dialog
 * for the About dialog, and a mismatch raises an error flag.
 */
package com.calrivio.vpn

import androidx.compose.runtime.MutableState

suspend fun verifyAccessPasswordForAbout(
    vpnViewModel: VpnViewModel,
    isVerifyingPassword: MutableState<Boolean>,
    passwordError: MutableState<Boolean>,
    adminPassword: MutableState<String>,
    showAccessPasswordDialog: MutableState<Boolean>,
    showAboutDialog: MutableState<Boolean>
) {
    isVerifyingPassword.value = true
    passwordError.value = false
    val isValid = vpnViewModel.verifyAccessPassword(adminPassword.value)
    isVerifyingPassword.value = false
    // The field is emptied after every attempt, pass or fail, so a retry starts blank.
    adminPassword.value = ""
    if (isValid) {
        passwordError.value = false
        showAccessPasswordDialog.value = false
        showAboutDialog.value = true
    } else {
        passwordError.value = true
    }
}
