/*
 * Holds fixed pieces of Compose UI as stored composable lambdas, so callers can pass them straight
 * into content slots instead of building them inline. Four pieces make up a location-consent
 * prompt: a circular icon badge, a bold centered title, a right-aligned explanatory paragraph, and
 * the labels for the accept and decline buttons. One more piece is the content of a retry button
 * with a refresh icon. None of the lambdas keeps state or takes input, and the user-visible
 * strings are hard-coded Persian text. The colors come from MaterialTheme.colorScheme, and every
 * Text uses the shared hefaFont family.
 */
package com.calrivio.vpn

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calrivio.vpn.ui.theme.hefaFont

/**
 * Each property is a val, so its lambda object is created once when this object initializes and
 * the same instance is handed out on every recomposition. The code inside a lambda, including the
 * MaterialTheme.colorScheme lookups, runs only when the lambda is composed. It therefore picks up
 * whatever theme is active at that call site, not a value fixed at initialization. The three
 * RowScope lambdas have the receiver type of a Row-based content slot, such as the content
 * parameter of a Material3 Button, so they can only be invoked inside such a scope.
 */
internal object ComposableSingletonsMainActivity {
    //----------------------------------------------------------------
    //                        Composable lambda
    //----------------------------------------------------------------
    // Round tinted badge with the location icon
    val locationPromptIcon: @Composable () -> Unit = {
        Box(
            modifier = Modifier.size(90.dp).background(
                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.1F),
                shape = CircleShape
            ),
            contentAlignment = Alignment.Center
        ) {
            // The 50dp icon is centered inside the 90dp circle by contentAlignment, which leaves a
            // 20dp ring of background on every side. That ring is the same primary color at 0.1
            // alpha, so the fully opaque primary tint stands out against a faint disc of the same
            // hue. contentDescription is null, so accessibility services treat the icon as
            // decorative.
            Icon(
                imageVector = Icons.Default.LocationOn,
                contentDescription = null,
                modifier = Modifier.size(50.dp),
                tint = MaterialTheme.colorScheme.primary
            )
        }
    }

    //----------------------------------------------------------------
    //                        Composable lambda
    //----------------------------------------------------------------
    val locationPromptTitle: @Composable () -> Unit = {
        Text(
            text = "فعال‌سازی موقعیت مکانی",
            modifier = Modifier.fillMaxWidth(),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = hefaFont,
            textAlign = TextAlign.Center
        )
    }

    //----------------------------------------------------------------
    //                        Composable lambda
    //----------------------------------------------------------------
    val offlineRetryButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = null
        )
        Spacer(
            modifier = Modifier.width(12.dp)
        )
        Text(
            text = "تلاش مجدد",
            fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = hefaFont
        )
    }

    //----------------------------------------------------------------
    //                        Composable lambda
    //----------------------------------------------------------------
    val locationPromptText: @Composable () -> Unit = {
        Text(
            text = "برای نمایش و مدیریت موقعیت دستگاه‌های متصل روی نقشه در پنل مدیریت HefaAdmin، با رضایت شما از موقعیت مکانی (GPS) دستگاه استفاده می‌شود." +
                    "\n\n" +
                    "شما می‌توانید این قابلیت را فعال کنید یا فعلاً آن را رد کنید.",
            modifier = Modifier.fillMaxWidth(),
            fontSize = 14.sp,
            fontFamily = hefaFont,
            textAlign = TextAlign.Right,
            lineHeight = 22.sp
        )
    }

    //----------------------------------------------------------------
    //                        Composable lambda
    //----------------------------------------------------------------
    val locationAcceptButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "فعال‌سازی و ادامه",
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = hefaFont
        )
    }

    //----------------------------------------------------------------
    //                        Composable lambda
    //----------------------------------------------------------------
    val locationDeclineButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "فعلاً فعال نکن",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
            fontFamily = hefaFont
        )
    }

}
