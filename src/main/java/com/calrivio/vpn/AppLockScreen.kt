/*
 * Draws the app's lock screen and picks one of two unlock paths from the stored security method.
 * If the method is "password", the screen shows a numeric field, and tapping the button compares
 * the typed text with the stored password. Any other stored value shows an animated card that
 * calls SecurityUtils.authenticate once automatically on entry and again on each tap while idle.
 * Both biometric paths write to the shared authStatus state, which drives the card's colour,
 * scale, offset, texts and tappability, then hand off to unlockAfterDelay or
 * resetAuthStatusAfterDelay. A logout button sits under either path.
 */
package com.calrivio.vpn

import android.widget.Toast
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import com.calrivio.vpn.ui.theme.hefaFont
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The caller supplies the two exits: onUnlock runs directly after a matching password, or through
 * unlockAfterDelay after a successful biometric check, and onLogout runs from the red button at
 * the bottom.
 */
@Composable
fun AppLockScreen(
    onUnlock: () -> Unit,
    onLogout: () -> Unit
) {
    val context = LocalContext.current
    // The cast assumes the host is a FragmentActivity, and that activity is what
    // SecurityUtils.authenticate receives in both the automatic and the tap-triggered calls.
    val activity = context as FragmentActivity
    // Coroutines launched from the authentication callbacks use this composition-bound scope, so
    // they are cancelled if the lock screen leaves composition before they finish.
    val scope = rememberCoroutineScope()
    // Both values are remembered, so typed text and the visibility toggle survive recomposition
    // but start over when the screen is composed again.
    var inputPassword by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }
    
    // وضعیت احراز هویت برای بازخورد بصری
    val authStatus = remember { mutableStateOf(AuthStatus.IDLE) }
    
    // Neither read is remembered, so both preferences are read again on every recomposition,
    // including each time authStatus or the typed password changes.
    val securityMethod = AppPreferences.getSecurityMethod(context)
    val savedPassword = AppPreferences.getAppPassword(context)

    // تریگر خودکار Biometric
    LaunchedEffect(Unit) {
        // The automatic prompt runs only for exactly "fingerprint" or "face", while the card below
        // appears for any value other than "password". Another stored value therefore shows the
        // card without an automatic prompt.
        if (securityMethod == "fingerprint" || securityMethod == "face") {
            // LaunchedEffect(Unit) runs once per entry into composition. If the screen is removed
            // during this 500 ms wait, the effect is cancelled and no prompt is shown.
            delay(500)
            val title = if (securityMethod == "face") "تایید هویت با چهره" else "تایید هویت با اثر انگشت"
            SecurityUtils.authenticate(activity, title, 
                onSuccess = { 
                    authStatus.value = AuthStatus.SUCCESS
                    scope.launch {
                        // authStatus is already SUCCESS at this point, so the card shows its
                        // success state while unlockAfterDelay decides when onUnlock is called.
                        unlockAfterDelay(onUnlock)
                    }
                }, 
                onError = { 
                    authStatus.value = AuthStatus.ERROR
                    scope.launch { resetAuthStatusAfterDelay(authStatus) }
                }
            )
        }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(id = R.drawable.logo),
                contentDescription = null,
                modifier = Modifier.size(120.dp)
            )
            
            Spacer(modifier = Modifier.height(30.dp))
            
            Text(
                "برنامه قفل است",
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = hefaFont
            )
            
            Spacer(modifier = Modifier.height(10.dp))
            
            Text(
                "لطفا برای دسترسی هویت خود را تایید کنید",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
                fontFamily = hefaFont
            )

            Spacer(modifier = Modifier.height(40.dp))

            // بخش ورودی بر اساس اثر انگشت یا چهره (طراحی پیشرفته)
            if (securityMethod != "password") {
                // The floating and breathing animations share one infinite transition, and it only
                // exists while the biometric card is in the composition.
                val infiniteTransition = rememberInfiniteTransition(label = "premium")
                
                // ۱. انیمیشن شناوری کارت (Floating Effect)
                val floatingOffset by infiniteTransition.animateFloat(
                    initialValue = -8f,
                    targetValue = 8f,
                    animationSpec = infiniteRepeatable(
                        animation = tween(2000, easing = LinearOutSlowInEasing),
                        repeatMode = RepeatMode.Reverse
                    ),
                    label = "floating"
                )

                // ۲. انیمیشن نفس کشیدن آیکن (Breathing Effect)
                val iconScale by infiniteTransition.animateFloat(
                    initialValue = 0.95f,
                    targetValue = 1.1f,
                    animationSpec = infiniteRepeatable(
                        animation = tween(1500, easing = FastOutSlowInEasing),
                        repeatMode = RepeatMode.Reverse
                    ),
                    label = "breathing"
                )

                // animateColorAsState blends between colours whenever authStatus changes. The
                // border, circle background, icon tint and title all follow this colour, so they
                // change together.
                val statusColor by animateColorAsState(
                    targetValue = when (authStatus.value) {
                        AuthStatus.SUCCESS -> Color(0xFF00C853)
                        AuthStatus.ERROR -> Color(0xFFE53935)
                        else -> MaterialTheme.colorScheme.primary
                    },
                    label = "statusColor"
                )

                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp)
                        .graphicsLayer {
                            // floatingOffset is read inside the graphicsLayer block rather than in
                            // composition, so each animation frame only updates the layer. Once
                            // the state leaves IDLE, the card stops at offset 0.
                            translationY = if (authStatus.value == AuthStatus.IDLE) {
                                floatingOffset.dp.toPx()
                            } else {
                                0f
                            }
                        },
                    shape = RoundedCornerShape(28.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.98f)
                    ),
                    elevation = CardDefaults.cardElevation(defaultElevation = 12.dp),
                    border = BorderStroke(
                        width = if (authStatus.value == AuthStatus.IDLE) 1.5.dp else 2.5.dp,
                        color = statusColor.copy(alpha = if (authStatus.value == AuthStatus.IDLE) 0.3f else 1f)
                    )
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = authStatus.value == AuthStatus.IDLE) {
                                // This repeats the automatic prompt's callbacks, so a
                                // tap-triggered check updates authStatus and schedules the same
                                // follow-up steps.
                                SecurityUtils.authenticate(activity, 
                                    if (securityMethod == "face") "تایید هویت با چهره" else "تایید هویت با اثر انگشت",
                                    onSuccess = { 
                                        authStatus.value = AuthStatus.SUCCESS
                                        scope.launch {
                                            unlockAfterDelay(onUnlock)
                                        }
                                    }, 
                                    onError = { 
                                        authStatus.value = AuthStatus.ERROR
                                        scope.launch { resetAuthStatusAfterDelay(authStatus) }
                                    }
                                )
                            }
                            .padding(horizontal = 24.dp, vertical = 32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Only "face" picks the face icon and texts. Every other non-password
                        // method falls back to the fingerprint icon and prompt title.
                        val isFace = securityMethod == "face"
                        val icon = if (isFace) Icons.Default.Face else Icons.Default.Fingerprint
                        
                        Box(
                            modifier = Modifier
                                .size(72.dp)
                                .graphicsLayer {
                                    // While idle the circle breathes with iconScale. On success or
                                    // error it holds at 1.1, the top of the breathing range, so it
                                    // stays at its largest size.
                                    val scale = if (authStatus.value == AuthStatus.IDLE) iconScale else 1.1f
                                    this.scaleX = scale
                                    this.scaleY = scale
                                }
                                .background(statusColor.copy(alpha = 0.12f), CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = icon,
                                contentDescription = null,
                                modifier = Modifier.size(42.dp),
                                tint = statusColor
                            )
                        }
                        
                        Spacer(modifier = Modifier.height(20.dp))
                        
                        // When the state is neither SUCCESS nor ERROR, the title is the prompt
                        // title for the current method. The subtitle below follows the same three
                        // cases.
                        val title = when(authStatus.value) {
                            AuthStatus.SUCCESS -> "تایید شد"
                            AuthStatus.ERROR -> "ناموفق"
                            else -> if (isFace) "تایید هویت با چهره" else "تایید هویت با اثر انگشت"
                        }
                        
                        Text(
                            text = title,
                            color = if (authStatus.value == AuthStatus.IDLE) MaterialTheme.colorScheme.onSurface else statusColor,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.ExtraBold,
                            fontFamily = hefaFont
                        )
                        
                        Spacer(modifier = Modifier.height(4.dp))
                        
                        val subtitle = when(authStatus.value) {
                            AuthStatus.SUCCESS -> "در حال ورود..."
                            AuthStatus.ERROR -> "دوباره امتحان کنید"
                            else -> "برای اسکن لمس کنید"
                        }
                        
                        Text(
                            text = subtitle,
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f),
                            fontSize = 12.sp,
                            fontFamily = hefaFont
                        )
                    }
                }
            } else {
                // Reads the toggle once per recomposition, so the icon and the masking in this
                // field always agree. Tapping the trailing button flips passwordVisible, which
                // recomposes the field with the new value.
                val isPassVisible = passwordVisible
                OutlinedTextField(
                    value = inputPassword,
                    onValueChange = { inputPassword = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { AppLockPasswordLabel() },
                    trailingIcon = {
                        IconButton(onClick = { passwordVisible = !passwordVisible }) {
                            Icon(
                                imageVector = if (isPassVisible) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
                                contentDescription = null
                            )
                        }
                    },
                    visualTransformation = if (isPassVisible) VisualTransformation.None else PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    shape = RoundedCornerShape(12.dp)
                )
                
                Spacer(modifier = Modifier.height(20.dp))
                
                Button(
                    onClick = { 
                        if (inputPassword == savedPassword) {
                            onUnlock()
                        } else {
                            // The toast uses the composition's context, the same one the
                            // preferences were read from.
                            Toast.makeText(context, "رمز اشتباه است", Toast.LENGTH_SHORT).show()
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    AppLockUnlockButtonLabel()
                }
            }

            Spacer(modifier = Modifier.height(40.dp))

            // دکمه خروج
            Button(
                onClick = { onLogout() },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 30.dp)
                    .height(56.dp)
                    .shadow(8.dp, RoundedCornerShape(15.dp)),
                shape = RoundedCornerShape(15.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFD32F2F),
                    contentColor = Color.White
                )
            ) {
                SettingsLogoutButtonLabel()
            }
            Text(
                "در صورت فراموشی رمز، از حساب خارج شوید",
                modifier = Modifier.padding(top = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                fontSize = 11.sp,
                fontFamily = hefaFont
            )
        }
    }
}

@Composable
fun AppLockPasswordLabel() { Text("رمز عبور برنامه", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Right) }
@Composable
fun RowScope.AppLockUnlockButtonLabel() { Text("ورود به برنامه", fontFamily = hefaFont) }
@Composable
fun RowScope.SettingsLogoutButtonLabel() {
    // An inner Row centres the icon and text together inside the logout button's own content row.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
        // The 12 dp spacer keeps the 22 dp logout icon apart from the label that follows.
        Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null, modifier = Modifier.size(22.dp)); Spacer(Modifier.width(12.dp))
        Text("خروج از حساب کاربری", fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, fontFamily = hefaFont)
    }
}
