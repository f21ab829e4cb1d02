/*
 * Raises logoAlpha from its current value to 1f over 1000 ms with FastOutSlowInEasing; returns
 * once the animation ends.
 */
package com.calrivio.vpn

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

suspend fun animateSplashLogoAlpha(
    logoAlpha: Animatable<Float, AnimationVector1D>
) {
    logoAlpha.animateTo(1f, tween(1000, easing = FastOutSlowInEasing))
}
