/*
 * Runs the launch screen and chooses the screen that follows it. SplashScreen keeps the animation
 * values and four state flags: checking, offline, prompt showing and navigating. A LaunchedEffect
 * drives the sequence: the logo animations, then an internet check, then either the one-time
 * location consent dialog or the exit. Accepting consent may launch the system permission request,
 * and its result feeds into another internet check. Every path ends in finishAndNavigate. Its
 * isNavigating guard means finishSplashAndNavigate is launched at most once, after which
 * navigateToNext picks the route from the saved login state.
 */
package com.calrivio.vpn

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import com.calrivio.vpn.ui.theme.hefaFont
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Leaves the splash: to the VPN home with the saved credentials when the user is logged in and
 * both are saved, otherwise to the login screen. The splash is removed from the back stack.
 */
fun navigateToNext(context: Context, navController: NavController) {
    // The home route is used only when the logged-in flag is set and both saved strings are
    // non-empty. A logged-in flag with an empty saved password still leads to "login".
    val isLoggedIn = AppPreferences.isLoggedIn(context)
    val savedUsername = AppPreferences.getSavedUsername(context)
    val savedPassword = AppPreferences.getSavedPassword(context)
    val route = if (isLoggedIn && savedUsername.isNotEmpty() && savedPassword.isNotEmpty()) {
        vpnHomeRoute(savedUsername, savedPassword)
    } else {
        "login"
    }
    // popUpTo("splash") with inclusive removes the splash itself, so Back from the next screen
    // does not return here. launchSingleTop avoids stacking a second copy if the target is already
    // on top.
    navController.navigate(route) {
        popUpTo("splash") { inclusive = true }
        launchSingleTop = true
    }
}

/**
 * A grant of either fine or coarse location counts. This matches the launcher, which asks for both
 * and accepts any grant.
 */
private fun hasLocationPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

/**
 * The app's first screen: animates the two logos, checks the internet (with a retry while
 * offline), asks once for consent to share the location, then fades out and moves on through
 * [navigateToNext].
 */
@Composable
fun SplashScreen(navController: NavController) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()

    // The starting values are: main logo invisible at 60% scale, logo1 invisible with no offset,
    // and the whole screen fully opaque. screenAlpha is applied to the root Box and is handed to
    // finishSplashAndNavigate for the exit.
    val logoAlpha = remember { Animatable(0f) }
    val logoScale = remember { Animatable(0.6f) }
    val logo1Alpha = remember { Animatable(0f) }
    val logo1TranslationY = remember { Animatable(0f) }
    val screenAlpha = remember { Animatable(1f) }

    // isChecking shows the spinner and hides the offline block. isOffline shows that block.
    // showLocationPrompt composes the dialog. isNavigating is the once-only exit guard.
    var isChecking by remember { mutableStateOf(false) }
    var isOffline by remember { mutableStateOf(false) }
    var showLocationPrompt by remember { mutableStateOf(false) }
    var isNavigating by remember { mutableStateOf(false) }

    val offlineMessage = "اتصال به اینترنت برقرار نیست.\nلطفاً اتصال خود را بررسی کرده و دوباره تلاش کنید."

    // Runs the TCP probe off the main thread and records the result for the retry UI.
    val checkInternet: suspend () -> Boolean = {
        isChecking = true
        val connected = withContext(Dispatchers.IO) { hasNetworkConnection() }
        isChecking = false
        isOffline = !connected
        connected
    }

    // Several paths can reach this lambda (launch effect, retry button, dialog buttons, permission
    // callback). Only the first call flips isNavigating and launches the exit; later calls do
    // nothing.
    val finishAndNavigate: () -> Unit = {
        if (!isNavigating) {
            isNavigating = true
            scope.launch { finishSplashAndNavigate(screenAlpha, context, navController) }
        }
    }

    // The consent prompt is shown only once; afterwards the splash goes straight on.
    val checkLocationPromptAndNavigate: () -> Unit = {
        if (!AppPreferences.isLocationPromptShown(context)) {
            // Navigation now waits for one of the dialog's two buttons, because setting this flag
            // only composes the AlertDialog further down.
            showLocationPrompt = true
        } else {
            finishAndNavigate()
        }
    }

    // The launcher is registered during composition and remembered across recompositions. Its
    // callback receives a map from each requested permission to whether it was granted.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        val granted = results.values.any { it }
        AppPreferences.setLocationSharingEnabled(context, granted)
        // The prompt is already marked shown, so this continues straight to navigation once the
        // internet is confirmed again.
        scope.launch { permissionLauncherContinuation(checkInternet, checkLocationPromptAndNavigate) }
    }

    // When permission is already held, sharing is switched on directly and no system dialog is
    // shown. Otherwise the request goes out, and the launcher callback decides the flag from its
    // result.
    val onLocationAccepted: () -> Unit = {
        showLocationPrompt = false
        AppPreferences.setLocationPromptShown(context, true)
        if (hasLocationPermission(context)) {
            AppPreferences.setLocationSharingEnabled(context, true)
            finishAndNavigate()
        } else {
            locationPermissionLauncher.launch(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            )
        }
    }

    // Declining records the prompt as shown and turns sharing off. No permission request is made,
    // and the splash goes straight to the exit.
    val onLocationDeclined: () -> Unit = {
        showLocationPrompt = false
        AppPreferences.setLocationPromptShown(context, true)
        AppPreferences.setLocationSharingEnabled(context, false)
        finishAndNavigate()
    }

    // With Unit as its key, this effect runs once when the screen enters composition. Each stage
    // launches its alpha animation as a child and suspends on the other animation, so logo1 starts
    // only after the scale ends. The internet check waits for the translation, though a launched
    // fade may still be running.
    LaunchedEffect(Unit) {
        launch { animateSplashLogoAlpha(logoAlpha) }
        animateSplashLogoScale(logoScale)
        launch { animateSplashLogo1Alpha(logo1Alpha) }
        animateSplashLogo1TranslationY(logo1TranslationY)
        checkInternetAndNavigate(checkInternet, checkLocationPromptAndNavigate)
    }

    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        // The graphicsLayer alpha on the root Box fades everything drawn inside it, including the
        // bottom status column.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = screenAlpha.value }
                .background(MaterialTheme.colorScheme.background),
            contentAlignment = Alignment.Center
        ) {
            Box(contentAlignment = Alignment.Center) {
                // logo1 starts behind the main logo and slides below it (110 dp) while fading in.
                Image(
                    painter = painterResource(R.drawable.logo1),
                    contentDescription = null,
                    modifier = Modifier
                        .size(width = 180.dp, height = 60.dp)
                        .graphicsLayer {
                            alpha = logo1Alpha.value
                            // The Animatable holds a dp amount, but translationY is in pixels, so
                            // the value is converted with the current density. 110 dp on a density
                            // of 3 becomes 330 px.
                            translationY = with(density) { logo1TranslationY.value.dp.toPx() }
                        },
                    contentScale = ContentScale.Fit
                )
                Image(
                    painter = painterResource(R.drawable.logo),
                    contentDescription = "HefaVPN Logo",
                    modifier = Modifier
                        .size(140.dp)
                        .graphicsLayer {
                            alpha = logoAlpha.value
                            scaleX = logoScale.value
                            scaleY = logoScale.value
                        },
                    contentScale = ContentScale.Fit
                )
            }

            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp, vertical = 56.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Bottom
            ) {
                // The offline block below is visible only while not checking. During a check, the
                // spinner therefore replaces the retry button, and a second retry cannot start.
                if (isChecking) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = MaterialTheme.colorScheme.primary,
                        strokeWidth = 3.dp
                    )
                }
                AnimatedVisibility(visible = isOffline && !isChecking, enter = fadeIn(), exit = fadeOut()) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = offlineMessage,
                            modifier = Modifier.fillMaxWidth(),
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            fontFamily = hefaFont,
                            textAlign = TextAlign.Center,
                            lineHeight = 22.sp
                        )
                        Spacer(Modifier.height(16.dp))
                        // Retry runs the same check-then-continue path as the launch effect. A
                        // successful check goes on to the consent prompt or to the exit.
                        Button(
                            onClick = {
                                scope.launch { checkInternetAndNavigate(checkInternet, checkLocationPromptAndNavigate) }
                            },
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.primary,
                                contentColor = MaterialTheme.colorScheme.onPrimary
                            ),
                            content = ComposableSingletonsMainActivity.offlineRetryButtonContent
                        )
                    }
                }
            }
        }

        if (showLocationPrompt) {
            // onDismissRequest does nothing, and back press and outside taps are both disabled.
            // Only the accept and decline buttons close the dialog and move on.
            AlertDialog(
                onDismissRequest = {},
                properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
                icon = ComposableSingletonsMainActivity.locationPromptIcon,
                title = ComposableSingletonsMainActivity.locationPromptTitle,
                text = ComposableSingletonsMainActivity.locationPromptText,
                confirmButton = {
                    Button(
                        onClick = onLocationAccepted,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        content = ComposableSingletonsMainActivity.locationAcceptButtonContent
                    )
                },
                dismissButton = {
                    TextButton(
                        onClick = onLocationDeclined,
                        modifier = Modifier.fillMaxWidth(),
                        content = ComposableSingletonsMainActivity.locationDeclineButtonContent
                    )
                },
                containerColor = MaterialTheme.colorScheme.surface,
                shape = RoundedCornerShape(24.dp)
            )
        }
    }
}
