/*
 * Drives sign-in. LoginScreen holds all form and dialog state, and its startLogin lambda is the
 * one path to performLogin, reached from the button, the keyboard's Done key and the confirm or
 * retry buttons of the credentials, error and device-limit dialogs. performLogin makes the network
 * call on the IO dispatcher, stores the session through AppPreferences on success, and reduces
 * every failure, including thrown exceptions, to a LoginOutcome.Failure. The screen sends that
 * failure to the device-limit dialog or the generic error dialog according to
 * VpnViewModel.isDeviceLimitError. A separate path puts the about dialog behind an access
 * password, which verifyAccessPasswordForAbout checks using state objects the screen owns.
 */
package com.calrivio.vpn

import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.HeadsetMic
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.calrivio.vpn.ui.theme.hefaFont
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Log tag for this file; only performLogin's catch block writes with it.
 */
private const val LOGIN_TAG = "LoginScreen"

/** The activity behind a (possibly wrapped) context, as the owner of the app-wide view models. */
private fun Context.findViewModelStoreOwner(): ViewModelStoreOwner? {
    var current: Context? = this
    // Walks down the ContextWrapper chain, because the context Compose supplies may wrap the
    // activity rather than be it. The loop stops at the first owner it finds, or returns null once
    // it reaches a context that is neither an owner nor a wrapper.
    while (current != null) {
        if (current is ViewModelStoreOwner) return current
        current = (current as? ContextWrapper)?.baseContext
    }
    return null
}

/** What a login attempt came back with. */
private sealed class LoginOutcome {
    object Success : LoginOutcome()
    /**
     * profile is null when neither the error body nor the success body carries one; the
     * device-limit dialog then leaves out the limit text.
     */
    data class Failure(val message: String, val profile: UserProfile?) : LoginOutcome()
}

/**
 * Calls the login endpoint with this device's id and model. On success saves the token, the
 * profile, the login flag and the credentials; otherwise returns the server's message (and the
 * profile, when the error body carries one, for the device-limit dialog).
 */
private suspend fun performLogin(
    context: Context,
    vpnViewModel: VpnViewModel,
    username: String,
    password: String
): LoginOutcome = withContext(Dispatchers.IO) {
    try {
        // The elvis keeps the device name non-null if Build.MODEL is absent.
        val request = LoginRequest(
            username = username,
            password = password,
            deviceId = AppPreferences.getDeviceId(context),
            deviceName = Build.MODEL ?: "Android"
        )
        // A new service instance is built for each call. Any exception it throws lands in the
        // outer catch and is reported as a connection failure.
        val response = ApiService.create().login(request)
        val body = response.body()
        val token = body?.token
        // All four must hold: an HTTP 2xx, a parsed body, success set to true and a non-blank
        // token. A 200 response with success false therefore takes the failure branch, with body
        // still available for its message and profile.
        if (response.isSuccessful && body != null && body.success && !token.isNullOrBlank()) {
            // Stores token, profile, logged-in flag and credentials in that order. It then clears
            // the force-logout reason, so the next time this screen opens its LaunchedEffect does
            // not raise the device-limit dialog left over from an earlier sign-out.
            AppPreferences.saveToken(context, token)
            // A response without a profile leaves whatever profile was stored before untouched.
            body.profile?.let { AppPreferences.saveUserProfile(context, Gson().toJson(it)) }
            AppPreferences.setLoggedIn(context, true)
            AppPreferences.saveCredentials(context, username, password)
            AppPreferences.clearForceLogoutReason(context)
            AppPreferences.setSessionTerminated(context, false)
            LoginOutcome.Success
        } else {
            // The error body is read only for non-2xx responses. OkHttp's string() consumes the
            // stream, so it is read once here and reused below for both the message and the
            // profile.
            val errorBody = if (response.isSuccessful) null else response.errorBody()?.string()
            // Priority goes to the error body, parsed by extractErrorMessage, and then to the
            // message field of a 2xx body. For example, a 403 with an error body takes the first
            // branch, a 200 with success false and a message takes the second, and anything else
            // yields null.
            val message = when {
                !errorBody.isNullOrBlank() -> vpnViewModel.extractErrorMessage(errorBody)
                !body?.message.isNullOrBlank() -> body?.message
                else -> null
            }?.trim()
            // The error body is parsed as a LoginResponse only to recover a profile. A body that
            // is not valid JSON makes Gson throw, and this yields null instead.
            val errorProfile = try {
                errorBody?.let { Gson().fromJson(it, LoginResponse::class.java)?.profile }
            } catch (_: Exception) {
                null
            }
            // A null or blank message, including one that is blank only after trim, falls back to
            // the fixed text. The error body's profile wins over the success body's.
            LoginOutcome.Failure(
                message?.takeIf { it.isNotBlank() } ?: "نام کاربری یا کلمه عبور اشتباه است",
                errorProfile ?: body?.profile
            )
        }
    } catch (e: Exception) {
        // Every exception in the block above ends here, whether from the network call or from the
        // AppPreferences writes, and is returned with the fixed connection-error text and no
        // profile.
        Log.e(LOGIN_TAG, "Login failed", e)
        LoginOutcome.Failure("خطا در برقراری ارتباط با سرور. لطفاً اتصال اینترنت خود را بررسی کنید.", null)
    }
}

/**
 * The login screen: username and password, the login call and its success, error and
 * device-limit dialogs, the "credentials applied" dialog when opened with credentials (from the
 * support chat), the about dialog behind the access password, and the way to the guest support
 * chat.
 */
@Composable
fun LoginScreen(navController: NavController, username: String, password: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The activity's view model (as MainActivity's), not a second one scoped to this screen.
    val viewModelOwner = remember(context) { context.findViewModelStoreOwner() }
        ?: checkNotNull(LocalViewModelStoreOwner.current)
    // LocalViewModelStoreOwner is used only when no owner is found in the context chain, and
    // checkNotNull throws if that is absent too.
    val vpnViewModel: VpnViewModel = viewModel(viewModelStoreOwner = viewModelOwner)

    // Seeded from the navigation arguments on first composition only. remember has no key, so
    // changed arguments are ignored while this entry stays composed.
    val usernameState = remember { mutableStateOf(username) }
    val passwordState = remember { mutableStateOf(password) }
    var passwordVisible by remember { mutableStateOf(false) }
    // Blocks a second attempt inside startLogin and also disables both fields and all three
    // buttons.
    var isLoading by remember { mutableStateOf(false) }

    // Held as a MutableState object rather than a delegate, because loginSuccessNavigation
    // receives the state itself. Nothing else in this file sets it back to false.
    val showSuccessDialog = remember { mutableStateOf(false) }
    var showErrorDialog by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf("") }
    var showDeviceLimitDialog by remember { mutableStateOf(false) }
    var deviceLimitMessage by remember { mutableStateOf("") }
    var deviceLimitProfile by remember { mutableStateOf<UserProfile?>(null) }
    // Opens once on arrival only when both arguments are non-blank. For example, a username "a"
    // with an empty password opens nothing.
    var showCredentialsAppliedDialog by remember {
        mutableStateOf(username.isNotBlank() && password.isNotBlank())
    }

    // About: the access-password dialog first, then the about dialog.
    val showAccessPasswordDialog = remember { mutableStateOf(false) }
    val showAboutDialog = remember { mutableStateOf(false) }
    // Cleared whenever the access dialog opens or is dismissed, so a typed password never carries
    // over to the next opening.
    val adminPassword = remember { mutableStateOf("") }
    val passwordError = remember { mutableStateOf(false) }
    // Passed as a state object to verifyAccessPasswordForAbout. While it is true, the access
    // dialog disables its field and buttons and ignores back and outside taps.
    val isVerifyingPassword = remember { mutableStateOf(false) }

    // Used when the screen opens after a device-limit sign-out, and as the fallback whenever the
    // dialog's message is blank.
    val defaultDeviceLimitMessage =
        "تعداد دستگاه‌های متصل به این حساب به حداکثر مجاز رسیده است. برای ادامه، یکی از دستگاه‌ها را خارج کنید یا با پشتیبانی تماس بگیرید."

    // Opened after the account was signed out for exceeding its device limit.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the check runs once each time the screen enters composition. Clearing
        // the reason at once means a later visit does not show the dialog again.
        if (AppPreferences.getForceLogoutReason(context) == AppPreferences.REASON_MAX_DEVICES) {
            AppPreferences.clearForceLogoutReason(context)
            deviceLimitMessage = defaultDeviceLimitMessage
            deviceLimitProfile = null
            showDeviceLimitDialog = true
        }
    }

    // Single entry point for every login attempt. The username is trimmed and written back to its
    // field, so the field shows exactly what was sent, while the password is sent as typed, spaces
    // included.
    val startLogin: () -> Unit = {
        val user = usernameState.value.trim()
        val pass = passwordState.value
        if (isLoading) {
            // A login is already running.
        } else if (user.isEmpty() || pass.isEmpty()) {
            // The emptiness check runs after trimming, so a username of only spaces counts as
            // empty, while a password of only spaces does not.
            errorMessage = "لطفاً نام کاربری و کلمه عبور را وارد کنید"
            showErrorDialog = true
        } else {
            usernameState.value = user
            // Set before the coroutine starts, so a second tap in the same frame already meets the
            // isLoading guard above.
            isLoading = true
            scope.launch {
                // performLogin moves to the IO dispatcher on its own, so the state writes after it
                // run back on the scope's main-thread context.
                val outcome = performLogin(context, vpnViewModel, user, pass)
                // Cleared before the outcome is routed, so the button is enabled again whichever
                // dialog opens next.
                isLoading = false
                when (outcome) {
                    is LoginOutcome.Success -> {
                        // The success dialog has no working buttons and cannot be dismissed, so it
                        // stays up until loginSuccessNavigation acts on the state it receives.
                        showSuccessDialog.value = true
                        loginSuccessNavigation(navController, showSuccessDialog, usernameState, passwordState)
                    }
                    is LoginOutcome.Failure -> {
                        // Only the message text decides the dialog. A device-limit response whose
                        // text isDeviceLimitError does not recognise opens the generic error
                        // dialog instead.
                        if (vpnViewModel.isDeviceLimitError(outcome.message)) {
                            deviceLimitMessage = outcome.message
                            deviceLimitProfile = outcome.profile
                            showDeviceLimitDialog = true
                        } else {
                            errorMessage = outcome.message
                            showErrorDialog = true
                        }
                    }
                }
            }
        }
    }

    val screenTitle = "ورود به حساب کاربری"
    val screenSubtitle = "برای اتصال، نام کاربری و کلمه عبور خود را وارد کنید"
    val loginLabel = "ورود"
    val supportLabel = "ارتباط با پشتیبانی"
    val aboutDescription = "درباره"
    val userIcon = Icons.Default.Person
    val lockIcon = Icons.Default.Lock
    val supportIcon = Icons.Default.HeadsetMic

    // Forces right-to-left whatever the device locale, so Start and End in the layout below are
    // mirrored and End lies on the left side.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
        ) {
            // Right to left, TopEnd is the top-left corner.
            IconButton(
                onClick = {
                    adminPassword.value = ""
                    passwordError.value = false
                    showAccessPasswordDialog.value = true
                },
                // Above the scrolling column that fills the box, so a tap reaches it.
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .zIndex(1f)
                    .statusBarsPadding()
                    .padding(8.dp)
            ) {
                Image(
                    painter = painterResource(R.drawable.about),
                    contentDescription = aboutDescription,
                    modifier = Modifier.size(28.dp),
                    contentScale = ContentScale.Fit
                )
            }

            // imePadding sits before verticalScroll, so the keyboard shrinks the scrolling area
            // and the fields can still be scrolled into view. The padding after the scroll lies
            // inside the scrolled content.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .imePadding()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 28.dp, vertical = 48.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Image(
                    painter = painterResource(R.drawable.logo),
                    contentDescription = "HefaVPN Logo",
                    modifier = Modifier.size(120.dp),
                    contentScale = ContentScale.Fit
                )
                Spacer(Modifier.height(20.dp))
                Text(
                    text = screenTitle,
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = hefaFont,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = screenSubtitle,
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                    fontFamily = hefaFont,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(28.dp))

                // Both fields are disabled while a request is in flight, so their text cannot be
                // edited during it.
                OutlinedTextField(
                    value = usernameState.value,
                    onValueChange = { usernameState.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = ComposableSingletonsLoginScreen.usernameLabel,
                    leadingIcon = { Icon(userIcon, contentDescription = null) },
                    singleLine = true,
                    enabled = !isLoading,
                    shape = RoundedCornerShape(14.dp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Next)
                )
                Spacer(Modifier.height(14.dp))
                // Done on the keyboard calls the same startLogin as the button, with the same
                // in-progress and empty-field checks.
                OutlinedTextField(
                    value = passwordState.value,
                    onValueChange = { passwordState.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = ComposableSingletonsLoginScreen.passwordLabel,
                    leadingIcon = { Icon(lockIcon, contentDescription = null) },
                    trailingIcon = {
                        IconButton(onClick = { passwordVisible = !passwordVisible }) {
                            // The icon shows the action a tap will take: VisibilityOff while the
                            // password is visible, Visibility while it is masked.
                            Icon(
                                imageVector = if (passwordVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                contentDescription = null
                            )
                        }
                    },
                    visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                    singleLine = true,
                    enabled = !isLoading,
                    shape = RoundedCornerShape(14.dp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { startLogin() })
                )
                Spacer(Modifier.height(26.dp))

                Button(
                    onClick = startLogin,
                    enabled = !isLoading,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary
                    )
                ) {
                    // The spinner takes the label's place inside the fixed 52dp height, so the
                    // button keeps its size while loading.
                    if (isLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            color = MaterialTheme.colorScheme.onPrimary,
                            strokeWidth = 2.5.dp
                        )
                    } else {
                        Text(loginLabel, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = hefaFont)
                    }
                }
                Spacer(Modifier.height(18.dp))

                // Opens the support chat as a guest through the "support/guest" route, and is
                // disabled during a login.
                TextButton(
                    onClick = { navController.navigate("support/guest") },
                    enabled = !isLoading
                ) {
                    Icon(supportIcon, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(supportLabel, fontSize = 14.sp, fontWeight = FontWeight.Medium, fontFamily = hefaFont)
                }
            }
        }

        // Each dialog that can start a login clears its own flag before calling startLogin. The
        // old dialog closes, and a new failure can open a fresh one.
        if (showCredentialsAppliedDialog) {
            CredentialsAppliedDialog(
                onLogin = {
                    showCredentialsAppliedDialog = false
                    startLogin()
                },
                onDismiss = { showCredentialsAppliedDialog = false }
            )
        }

        if (showSuccessDialog.value) {
            // onDismissRequest is empty and both dismiss properties are off, so neither back nor
            // an outside tap closes this dialog.
            AlertDialog(
                onDismissRequest = {},
                properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
                title = ComposableSingletonsLoginScreen.loginSuccessTitle,
                text = ComposableSingletonsLoginScreen.loginSuccessText,
                confirmButton = ComposableSingletonsLoginScreen.emptyConfirmButton,
                shape = RoundedCornerShape(24.dp)
            )
        }

        if (showErrorDialog) {
            LoginErrorDialog(
                message = errorMessage,
                onRetry = {
                    showErrorDialog = false
                    startLogin()
                },
                onDismiss = { showErrorDialog = false }
            )
        }

        if (showDeviceLimitDialog) {
            // Retry reuses the values still in the fields, so nothing needs to be typed again.
            DeviceLimitDialog(
                message = deviceLimitMessage.ifBlank { defaultDeviceLimitMessage },
                profile = deviceLimitProfile,
                onDismiss = { showDeviceLimitDialog = false },
                onRetry = {
                    showDeviceLimitDialog = false
                    startLogin()
                }
            )
        }

        if (showAccessPasswordDialog.value) {
            // The dialog edits adminPassword and passwordError directly through their state
            // objects. isVerifying is read here as a plain value, so this screen recomposes the
            // dialog whenever the check starts or ends.
            AccessPasswordDialog(
                adminPassword = adminPassword,
                passwordError = passwordError,
                isVerifying = isVerifyingPassword.value,
                onVerify = {
                    scope.launch {
                        // Launched in the screen's scope, so the check keeps running if the dialog
                        // leaves composition and is cancelled only when LoginScreen itself does.
                        verifyAccessPasswordForAbout(
                            vpnViewModel,
                            isVerifyingPassword,
                            passwordError,
                            adminPassword,
                            showAccessPasswordDialog,
                            showAboutDialog
                        )
                    }
                },
                onDismiss = {
                    showAccessPasswordDialog.value = false
                    adminPassword.value = ""
                    passwordError.value = false
                }
            )
        }

        if (showAboutDialog.value) {
            AboutDialog(onDismiss = { showAboutDialog.value = false })
        }
    }
}

/** Shown when the screen opens with a username and password (applied from the support chat). */
@Composable
private fun CredentialsAppliedDialog(onLogin: () -> Unit, onDismiss: () -> Unit) {
    // Back and outside taps share onDismiss with the cancel button, so only the confirm button
    // starts a login.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = ComposableSingletonsLoginScreen.credentialsAppliedIcon,
        title = ComposableSingletonsLoginScreen.credentialsAppliedTitle,
        text = ComposableSingletonsLoginScreen.credentialsAppliedText,
        confirmButton = {
            Button(
                onClick = onLogin,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0077B6)),
                content = ComposableSingletonsLoginScreen.credentialsAppliedLoginButtonContent
            )
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                content = ComposableSingletonsLoginScreen.credentialsAppliedCancelButtonContent
            )
        },
        containerColor = MaterialTheme.colorScheme.surface,
        shape = RoundedCornerShape(24.dp)
    )
}

@Composable
private fun LoginErrorDialog(message: String, onRetry: () -> Unit, onDismiss: () -> Unit) {
    // Retry is the confirm action, tinted with the theme's error colour. Dismiss only hides the
    // dialog and leaves the fields as they were.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletonsLoginScreen.loginErrorTitle,
        text = {
            Text(
                text = message,
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                fontFamily = hefaFont,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp
            )
        },
        confirmButton = {
            Button(
                onClick = onRetry,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                content = ComposableSingletonsLoginScreen.loginErrorRetryButtonContent
            )
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                content = ComposableSingletonsLoginScreen.loginErrorDismissButtonContent
            )
        },
        shape = RoundedCornerShape(24.dp)
    )
}

/**
 * The account has reached its device limit. Its title is fixed white, so the dialog has its own
 * dark surface. The badge shows "unlimited" when the profile says so, otherwise "full".
 */
@Composable
private fun DeviceLimitDialog(
    message: String,
    profile: UserProfile?,
    onDismiss: () -> Unit,
    onRetry: () -> Unit
) {
    val devicesLabel = "دستگاه‌های مجاز"
    // Comparing with true turns a null profile into false, so a missing profile shows the red full
    // badge.
    val isUnlimited = profile?.isDevicesUnlimited == true
    // Set only for a known, positive, limited count. For example, devicesLimit 3 gives the count
    // plus the unit word through toPersianNumbers, while devicesLimit 0, an unlimited profile or
    // no profile gives null, and the text and its spacer are left out.
    val limitText = profile?.takeIf { !it.isDevicesUnlimited && it.devicesLimit > 0 }
        ?.let { "${it.devicesLimit} دستگاه".toPersianNumbers() }
    // Back and outside taps call onDismiss, the same as the main button.
    Dialog(onDismissRequest = onDismiss) {
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            Surface(
                shape = RoundedCornerShape(24.dp),
                color = Color(0xFF1B2230),
                tonalElevation = 6.dp
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box(
                        modifier = Modifier
                            .size(64.dp)
                            .background(Color(0xFFFF5252).copy(alpha = 0.15f), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.Devices,
                            contentDescription = null,
                            modifier = Modifier.size(34.dp),
                            tint = Color(0xFFFF5252)
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                    ComposableSingletonsLoginScreen.deviceLimitTitle()
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = message,
                        modifier = Modifier.fillMaxWidth(),
                        color = Color.White.copy(alpha = 0.85f),
                        fontSize = 14.sp,
                        fontFamily = hefaFont,
                        textAlign = TextAlign.Center,
                        lineHeight = 22.sp
                    )
                    Spacer(Modifier.height(18.dp))
                    // The label's weight takes the free width and pushes the limit text and badge
                    // to the far end, which is the left side in right-to-left.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color.White.copy(alpha = 0.06f), RoundedCornerShape(14.dp))
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = devicesLabel,
                            modifier = Modifier.weight(1f),
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                            fontFamily = hefaFont
                        )
                        if (limitText != null) {
                            Text(
                                text = limitText,
                                color = Color.White.copy(alpha = 0.8f),
                                fontSize = 13.sp,
                                fontFamily = hefaFont
                            )
                            Spacer(Modifier.width(8.dp))
                        }
                        // RoundedCornerShape(50) means 50 percent, a pill at any badge size. The
                        // fill is green at 15% alpha for unlimited and red otherwise.
                        Box(
                            modifier = Modifier.background(
                                (if (isUnlimited) Color(0xFF00E678) else Color(0xFFFF5252)).copy(alpha = 0.15f),
                                RoundedCornerShape(50)
                            )
                        ) {
                            if (isUnlimited) {
                                ComposableSingletonsLoginScreen.unlimitedDevicesBadge()
                            } else {
                                ComposableSingletonsLoginScreen.devicesFullBadge()
                            }
                        }
                    }
                    Spacer(Modifier.height(22.dp))
                    // The prominent button only closes the dialog; retrying is left to the
                    // lower-emphasis text button below it.
                    Button(
                        onClick = onDismiss,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF00B4D8),
                            contentColor = Color.White
                        ),
                        content = ComposableSingletonsLoginScreen.deviceLimitDismissButtonContent
                    )
                    Spacer(Modifier.height(6.dp))
                    TextButton(
                        onClick = onRetry,
                        colors = ButtonDefaults.textButtonColors(contentColor = Color.White.copy(alpha = 0.75f)),
                        content = ComposableSingletonsLoginScreen.deviceLimitRetryButtonContent
                    )
                }
            }
        }
    }
}

/** Asks for the access password before the about dialog opens. */
@Composable
private fun AccessPasswordDialog(
    adminPassword: MutableState<String>,
    passwordError: MutableState<Boolean>,
    isVerifying: Boolean,
    onVerify: () -> Unit,
    onDismiss: () -> Unit
) {
    val confirmLabel = "تأیید"
    val wrongPasswordText = "کلمه عبور اشتباه است"
    // While verifying, back and outside taps are ignored and the cancel button is disabled, so the
    // dialog stays open until the check finishes.
    AlertDialog(
        onDismissRequest = { if (!isVerifying) onDismiss() },
        title = ComposableSingletonsLoginScreen.accessPasswordDialogTitle,
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                // Every edit clears passwordError, which hides the wrong-password line as soon as
                // the user types again.
                OutlinedTextField(
                    value = adminPassword.value,
                    onValueChange = {
                        adminPassword.value = it
                        passwordError.value = false
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = ComposableSingletonsLoginScreen.accessPasswordLabel,
                    singleLine = true,
                    enabled = !isVerifying,
                    isError = passwordError.value,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { if (adminPassword.value.isNotBlank()) onVerify() }),
                    shape = RoundedCornerShape(12.dp)
                )
                // The wrong-password line shows only while passwordError is true; that flag is
                // raised outside this dialog.
                if (passwordError.value) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = wrongPasswordText,
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 12.sp,
                        fontFamily = hefaFont,
                        textAlign = TextAlign.Right
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onVerify,
                enabled = !isVerifying && adminPassword.value.isNotBlank(),
                shape = RoundedCornerShape(12.dp)
            ) {
                // Confirm works only for a non-blank password while no check is running. The
                // keyboard's Done applies the same blank check, and the field is disabled during a
                // check.
                if (isVerifying) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text(confirmLabel, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = hefaFont)
                }
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !isVerifying,
                content = ComposableSingletonsLoginScreen.accessPasswordCancelButtonContent
            )
        },
        shape = RoundedCornerShape(24.dp)
    )
}

/** The app's version and its engines' versions (EngineVersionProvider). */
@Composable
private fun AboutDialog(onDismiss: () -> Unit) {
    // Read once when the dialog enters composition, and remember with no key keeps the same values
    // while it stays open.
    val versions = remember { EngineVersionProvider.allVersions }
    // Only the app version goes through toPersianNumbers; the engine versions are shown as
    // EngineVersionProvider gives them. For example, name 1.2 and code 12 are joined as name, then
    // code in parentheses, before conversion.
    val rows = listOf(
        "نسخه برنامه" to "${versions.appVersionName} (${versions.appVersionCode})".toPersianNumbers(),
        "هسته Xray" to versions.xrayVersion,
        "هسته Sing-Box" to versions.singBoxVersion,
        "هسته OpenVPN" to versions.openVpnVersion
    )
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletonsLoginScreen.aboutDialogTitle,
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(R.drawable.logo),
                    contentDescription = null,
                    modifier = Modifier.size(72.dp),
                    contentScale = ContentScale.Fit
                )
                Spacer(Modifier.height(10.dp))
                Surface(
                    shape = RoundedCornerShape(50),
                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
                    content = ComposableSingletonsLoginScreen.appVersionBadgeContent
                )
                Spacer(Modifier.height(16.dp))
                // A divider goes before every row except the first, so the four rows get three
                // dividers.
                rows.forEachIndexed { index, (label, value) ->
                    if (index > 0) {
                        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) gives the label the free width and leaves the value at its
                        // natural size at the far end.
                        Text(
                            text = label,
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp,
                            fontFamily = hefaFont
                        )
                        Text(
                            text = value,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = hefaFont
                        )
                    }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
                content = ComposableSingletonsLoginScreen.aboutCloseButtonContent
            )
        },
        shape = RoundedCornerShape(24.dp)
    )
}
