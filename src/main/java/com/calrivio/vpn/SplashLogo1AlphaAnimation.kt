/*
 * Fades logo1Alpha from its current value up to 1f over 800 ms, easing to a slow finish, and
 * suspends until done.
 */
package com.calrivio.vpn

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween

suspend fun animateSplashLogo1Alpha(
    logo1Alpha: Animatable<Float, AnimationVector1D>
) {
    logo1Alpha.animateTo(1f, tween(800, easing = LinearOutSlowInEasing))
}
