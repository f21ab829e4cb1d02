package com.calrivio.vpn

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

/**
 * The VPN home's route for these credentials. They are encoded so that a "/", "?", "#" or "%" in
 * them cannot break the route; navigation decodes path arguments before handing them to the screen.
 */
fun vpnHomeRoute(username: String, password: String) = "vpn_home/${Uri.encode(username)}/${Uri.encode(password)}"

suspend fun loginSuccessNavigation(
    navController: NavController,
    showSuccessDialog: MutableState<Boolean>,
    username: MutableState<String>,
    password: MutableState<String>
) {
    // Keep the success dialog on screen briefly before leaving the login screen
    kotlinx.coroutines.delay(2200)
    showSuccessDialog.value = false
    navController.navigate(vpnHomeRoute(username.value, password.value)) {
        // Removing "login" itself from the back stack means Back from vpn_home cannot return to
        // the login screen.
        popUpTo("login") { inclusive = true }
    }
}
