/*
 * Holds ready-made composable lambdas for slots of a chat screen: a back arrow, a headset action
 * icon, a logo, an online badge, login button content, an input placeholder and a clear icon. A
 * caller passes each field into a composable's content parameter. Because each is a val on an
 * object, its lambda is built once when the object is initialized and the same instance is reused
 * on every recomposition. Lambdas with a RowScope receiver can only be invoked inside a row-scoped
 * slot, such as top bar actions or a Material 3 button's content. Theme colors are read only when
 * a lambda runs, so tints follow whatever MaterialTheme is active at that point.
 */
package com.calrivio.vpn

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.filled.Backspace
import androidx.compose.material.icons.filled.HeadsetMic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp

import com.calrivio.vpn.ui.theme.hefaFont

/**
 * None of these lambdas capture outside variables. Holding them as shared fields avoids allocating
 * a new lambda each time a parent recomposes.
 */
internal object ComposableSingletonsSupportChatScreen {

    // Back arrow of the top bar
    internal val backArrowIconContent: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }

    // Support headset icon in the top bar actions
    internal val headsetTopBarActions: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.HeadsetMic,
            contentDescription = null,
            modifier = Modifier.padding(end = 16.dp).size(24.dp),
            tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
        )
    }

    // Centered app logo
    internal val logoContent: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            // The Box centers the image within whatever size the caller gives it. ContentScale.Fit
            // scales the drawable to fit inside the 48dp square while keeping its aspect ratio.
            Image(
                painter = painterResource(R.drawable.hefa_logo),
                contentDescription = "HefaVPN Logo",
                modifier = Modifier.size(48.dp),
                contentScale = ContentScale.Fit
            )
        }
    }

    // Online status badge: green dot and label
    internal val onlineBadgeContent: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The clip must come before the background so the fill is drawn only inside the
            // circle. With the order reversed, an 8dp square would be painted.
            Box(
                Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(Color(0xFF10B981))
            )
            // Row orders its children by the current layout direction. Under an RTL layout, the
            // dot therefore sits to the right of the label, with this 6dp gap between them.
            Spacer(Modifier.width(6.dp))
            // The label uses the same 0xFF10B981 color as the dot so they read as one badge.
            // ContentOrRtl takes the direction from the text's characters and falls back to
            // right-to-left when none decide it.
            Text(
                "\u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u0622\u0646\u0644\u0627\u06cc\u0646 \u0648 \u0622\u0645\u0627\u062f\u0647 \u067e\u0627\u0633\u062e\u06af\u0648\u06cc\u06cc".ensureRtl(),
                style = TextStyle(
                    color = Color(0xFF10B981),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = hefaFont,
                    textDirection = TextDirection.ContentOrRtl
                )
            )
        }
    }

    // Content of the login button
    internal val bannerLoginButtonContent: @Composable RowScope.() -> Unit = {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The inner Row centers the icon and the label as a single group inside the caller's
            // RowScope.
            Icon(
                Icons.AutoMirrored.Filled.Login,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color.White
            )
            // This gap matches the 6dp spacing used in the online badge.
            Spacer(Modifier.width(6.dp))
            // Color and font are passed as direct parameters rather than through a TextStyle. The
            // white color matches the icon tint above.
            Text(
                "\u0627\u0639\u0645\u0627\u0644 \u0645\u0634\u062e\u0635\u0627\u062a \u0648 \u0648\u0631\u0648\u062f",
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = hefaFont
            )
        }
    }

    // Placeholder of the message input
    internal val messagePlaceholder: @Composable () -> Unit = {
        Text(
            "\u067e\u06cc\u0627\u0645 \u0634\u0645\u0627...".ensureRtl(),
            modifier = Modifier.fillMaxWidth(),
            style = TextStyle(
                fontSize = 15.sp,
                fontFamily = hefaFont,
                textAlign = TextAlign.Right,
                textDirection = TextDirection.ContentOrRtl
            )
        )
    }

    // Delete key icon
    internal val clearTextIconContent: @Composable () -> Unit = {
        Icon(
            Icons.Default.Backspace,
            contentDescription = "Delete",
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
