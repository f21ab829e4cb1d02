/*
 * Moves on to checkLocationPromptAndNavigate only if checkInternet reports true; otherwise stops
 * here.
 */
package com.calrivio.vpn

suspend fun permissionLauncherContinuation(
    checkInternet: suspend () -> Boolean,
    checkLocationPromptAndNavigate: () -> Unit
) {
    if (checkInternet()) {
        checkLocationPromptAndNavigate()
    }
}
