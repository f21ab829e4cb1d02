/*
 * Holds the login screen's fixed pieces of dialog and button content as composable lambdas stored
 * in the fields of a single object, so each lambda is created once when the object initializes and
 * the same instance can be passed as slot content on every recomposition. Lambdas with a RowScope
 * receiver fit button content slots, and the rest fit plain slots such as titles, body text and
 * text-field labels. Only credentialsAppliedIcon keeps state of its own, an infinite scale
 * animation held by the composition that calls it. Most of the styled texts share hefaFont.
 */
package com.calrivio.vpn

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrivio.vpn.ui.theme.hefaFont

// Shared composable lambdas used by the login screen.
internal object ComposableSingletonsLoginScreen {
  /**
   * The RowScope receiver lets this lambda go straight into a button's content slot. White bold
   * 14sp text is set here, so it does not follow the theme's content color.
   */
  internal val credentialsAppliedLoginButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
          Text("باشه، ورود به برنامه", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = hefaFont)
      }
  /**
   * Decorative success icon whose check mark pulses in size for as long as it stays in
   * composition.
   */
  internal val credentialsAppliedIcon: @Composable (() -> Unit) = @Composable {
          // The transition is remembered at the call site of whichever dialog invokes this lambda,
          // so each showing starts its own loop and the loop ends when that dialog leaves
          // composition.
          val appliedPulseTransition = rememberInfiniteTransition(label = "applied_pulse")
          // Reverse repeat runs the scale from 0.9 up to 1.1 over 1000 ms and then back down over
          // another 1000 ms, so one full pulse takes 2000 ms. The delegate reads the current
          // frame's value.
          val appliedPulse by appliedPulseTransition.animateFloat(
              initialValue = 0.9f,
              targetValue = 1.1f,
              animationSpec = infiniteRepeatable(
                  animation = tween(1000, easing = FastOutSlowInEasing),
                  repeatMode = androidx.compose.animation.core.RepeatMode.Reverse
              ),
              label = "scale"
          )
          // The 56dp circle has a background at 15% alpha around a 36dp icon. At the peak scale of
          // 1.1 the icon draws at 39.6dp, which still fits inside the circle.
          androidx.compose.foundation.layout.Box(
              modifier = Modifier
                  .size(56.dp)
                  .background(Color(0xFF00B4D8).copy(alpha = 0.15f), CircleShape),
              contentAlignment = Alignment.Center
          ) {
              // A null contentDescription marks the icon as decorative for accessibility services.
              Icon(
                  imageVector = Icons.Default.CheckCircle,
                  contentDescription = null,
                  modifier = Modifier.size(36.dp).graphicsLayer(scaleX = appliedPulse, scaleY = appliedPulse),
                  tint = Color(0xFF0077B6)
              )
          }
      }
  /**
   * fillMaxWidth gives the Text the full available width, which TextAlign.Center needs to center
   * the line; a wrap-content Text would have no spare width to align within.
   */
  internal val credentialsAppliedTitle: @Composable (() -> Unit) = @Composable {
          Text(
              text = "مشخصات ورود آماده شد",
              modifier = Modifier.fillMaxWidth(),
              color = MaterialTheme.colorScheme.onSurface,
              fontSize = 17.sp,
              fontWeight = FontWeight.Bold,
              fontFamily = hefaFont,
              textAlign = androidx.compose.ui.text.style.TextAlign.Center
          )
      }
  internal val credentialsAppliedText: @Composable (() -> Unit) = @Composable {
          Text(
              text = "نام کاربری و رمز عبور در فرم ورود قرار گرفتند.",
              modifier = Modifier.fillMaxWidth(),
              color = MaterialTheme.colorScheme.onSurfaceVariant,
              fontSize = 13.sp,
              fontFamily = hefaFont,
              textAlign = androidx.compose.ui.text.style.TextAlign.Center
          )
      }
  /**
   * Unlike most texts here, this one keeps the default font, size and color.
   */
  internal val credentialsAppliedCancelButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
          Text("انصراف")
      }
  /**
   * TextAlign.End depends on layout direction: it resolves to the right edge in left-to-right
   * layouts and to the left edge in right-to-left layouts.
   */
  internal val accessPasswordDialogTitle: @Composable (() -> Unit) = @Composable {
          Text("درباره", modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.onSurface, textAlign = TextAlign.End)
      }
  /**
   * TextAlign.Right is absolute, so the label stays on the right edge whatever the layout
   * direction.
   */
  internal val accessPasswordLabel: @Composable (() -> Unit) = @Composable {
          Text("کلمه عبور", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Right)
      }
  internal val aboutDialogTitle: @Composable (() -> Unit) = @Composable {
          Text(
              text = "درباره برنامه\u200cنویس",
              modifier = Modifier.fillMaxWidth(),
              color = MaterialTheme.colorScheme.onSurface,
              textAlign = TextAlign.Center,
              style = MaterialTheme.typography.titleMedium.copy(fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = hefaFont)
          )
      }
  /**
   * The version string goes through toPersianNumbers before display. The padding gives the
   * surrounding badge container room around the text.
   */
  internal val appVersionBadgeContent: @Composable (() -> Unit) = @Composable {
          Text(
              text = "نسخه : 1.3.0".toPersianNumbers(),
              modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
              color = MaterialTheme.colorScheme.onSurface,
              style = MaterialTheme.typography.labelMedium.copy(fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = hefaFont)
          )
      }
  /**
   * The black color is fixed, so this text stays the same in light and dark color schemes.
   */
  internal val aboutCloseButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
          Text("بستن", color = Color.Black, style = MaterialTheme.typography.labelLarge.copy(fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = hefaFont))
      }
  internal val usernameLabel: @Composable (() -> Unit) = @Composable {
          Text("نام کاربری", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Right)
      }
  /**
   * Same text and alignment as accessPasswordLabel, kept as a separate instance.
   */
  internal val passwordLabel: @Composable (() -> Unit) = @Composable {
          Text("کلمه عبور", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Right)
      }
  internal val accessPasswordCancelButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
          Text("انصراف", fontSize = 18.sp, fontWeight = FontWeight.Bold)
      }
  internal val loginSuccessTitle: @Composable (() -> Unit) = @Composable {
          Text("خوش آمدید", modifier = Modifier.fillMaxWidth(), fontWeight = FontWeight.Bold, fontFamily = hefaFont, textAlign = TextAlign.Center)
      }
  /**
   * Success message with a progress bar stacked beneath it.
   */
  internal val loginSuccessText: @Composable (() -> Unit) = @Composable {
          Column(
              verticalArrangement = Arrangement.Top,
              horizontalAlignment = Alignment.CenterHorizontally
          ) {
              Text(
                  text = "ورود با موفقیت انجام شد",
                  modifier = Modifier.fillMaxWidth(),
                  color = MaterialTheme.colorScheme.onSurfaceVariant,
                  fontFamily = hefaFont,
                  textAlign = TextAlign.Center
              )
              Spacer(Modifier.height(16.dp))
              // With no progress argument, LinearProgressIndicator is indeterminate and animates
              // continuously rather than showing a fraction. Clipping to CircleShape rounds the
              // ends of the 4dp bar.
              LinearProgressIndicator(
                  modifier = Modifier.fillMaxWidth().height(4.dp).clip(CircleShape),
                  color = Color(0xFF00C853)
              )
          }
      }
  /**
   * The body is empty, so this fills a required slot while drawing nothing.
   */
  internal val emptyConfirmButton: @Composable (() -> Unit) = @Composable {
      }
  internal val loginErrorTitle: @Composable (() -> Unit) = @Composable {
          Text("خطا در ورود", modifier = Modifier.fillMaxWidth(), fontWeight = FontWeight.Bold, fontFamily = hefaFont, textAlign = TextAlign.Center)
      }
  /**
   * White text on the retry button, set explicitly rather than taken from the button's content
   * color.
   */
  internal val loginErrorRetryButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
          Text("تلاش دوباره", color = Color.White, fontWeight = FontWeight.Bold, fontFamily = hefaFont)
      }
  /**
   * The theme's onSurfaceVariant color at 12sp makes this action less prominent than retry.
   */
  internal val loginErrorDismissButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
          Text("متوجه شدم", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, fontWeight = FontWeight.Medium, fontFamily = hefaFont)
      }
  internal val deviceLimitTitle: @Composable (() -> Unit) = @Composable {
          // White is fixed here, so the title does not change with the color scheme.
          Text("محدودیت دستگاه\u200cهای مجاز", modifier = Modifier.fillMaxWidth(), color = androidx.compose.ui.graphics.Color.White, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold, fontFamily = hefaFont, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
      }
  /**
   * Status pill text; the padding makes room for whatever container wraps it.
   */
  internal val unlimitedDevicesBadge: @Composable (() -> Unit) = @Composable {
          Text("نامحدود", modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp), color = Color(0xFF00E678), fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = hefaFont)
      }
  /**
   * Same padding and size as unlimitedDevicesBadge, so the two badges can swap without a layout
   * shift.
   */
  internal val devicesFullBadge: @Composable (() -> Unit) = @Composable {
          Text("تکمیل شده", modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp), color = Color(0xFFFF5252), fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = hefaFont)
      }
  /**
   * The dismiss button uses 15sp ExtraBold, heavier than the 13sp Bold retry button below.
   */
  internal val deviceLimitDismissButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
          Text("متوجه شدم", fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, fontFamily = hefaFont)
      }
  /**
   * Retry content with no color set, so it takes the button's content color.
   */
  internal val deviceLimitRetryButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
          Text("تلاش مجدد", fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = hefaFont)
      }
}
