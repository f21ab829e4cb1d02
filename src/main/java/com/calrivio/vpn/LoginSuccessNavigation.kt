package com.calrivio.vpn

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

suspend fun loginSuccessNavigation(
    navController: NavController,
    showSuccessDialog: MutableState<Boolean>,
    username: MutableState<String>,
    password: MutableState<String>
) {
    // Keep the success dialog on screen briefly before leaving the login screen
    kotlinx.coroutines.delay(2200)
    showSuccessDialog.value = false
    // Encoded so that a "/", "?", "#" or "%" in the credentials cannot break the route; navigation
    // decodes path arguments before handing them to the screen.
    navController.navigate("vpn_home/${Uri.encode(username.value)}/${Uri.encode(password.value)}") {
        // Removing "login" itself from the back stack means Back from vpn_home cannot return to
        // the login screen.
        popUpTo("login") { inclusive = true }
    }
}
