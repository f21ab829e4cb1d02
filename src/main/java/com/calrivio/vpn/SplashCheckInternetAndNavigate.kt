/*
 * Calls checkLocationPromptAndNavigate only after checkInternet returns true; on false nothing
 * happens.
 */
package com.calrivio.vpn

suspend fun checkInternetAndNavigate(
    checkInternet: suspend () -> Boolean,
    checkLocationPromptAndNavigate: () -> Unit
) {
    if (checkInternet()) {
        checkLocationPromptAndNavigate()
    }
}
