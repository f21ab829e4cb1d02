/*
 * Animates logoScale from its current value to 1f over 1000 ms with FastOutSlowInEasing,
 * suspending until it settles.
 */
package com.calrivio.vpn

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

suspend fun animateSplashLogoScale(
    logoScale: Animatable<Float, AnimationVector1D>
) {
    logoScale.animateTo(1f, tween(1000, easing = FastOutSlowInEasing))
}
