/*
 * Fades the whole screen out over 400 ms, then hands off to navigateToNext.
 */
package com.calrivio.vpn

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.navigation.NavController

suspend fun finishSplashAndNavigate(
    screenAlpha: Animatable<Float, AnimationVector1D>,
    context: Context,
    navController: NavController
) {
    // animateTo suspends until the fade ends; if cancelled it throws, so navigation is skipped.
    screenAlpha.animateTo(0f, tween(400))
    navigateToNext(context, navController)
}
