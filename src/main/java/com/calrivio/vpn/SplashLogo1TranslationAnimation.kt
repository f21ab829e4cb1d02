/*
 * Moves logo1TranslationY from its current value to 110f over 800 ms with FastOutSlowInEasing,
 * suspending the caller until it arrives.
 */
package com.calrivio.vpn

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

suspend fun animateSplashLogo1TranslationY(
    logo1TranslationY: Animatable<Float, AnimationVector1D>
) {
    logo1TranslationY.animateTo(110f, tween(800, easing = FastOutSlowInEasing))
}
