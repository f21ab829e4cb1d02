/*
 * Keeps fixed composable lambdas in top-level values, so callers can pass them as slot content
 * without building a new lambda on each recomposition. Values typed with a RowScope receiver must
 * run inside a row scope, such as a button's content or a top bar's actions. The rest take no
 * receiver. None of them holds state; they read only MaterialTheme colors and hefaFont.
 */
package com.calrivio.vpn.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.HeadsetMic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrivio.vpn.ui.theme.hefaFont

/**
 * The nested Row centers the icon and label as a single unit inside the caller's row. The icon's
 * null description leaves the Persian text as the only label that screen readers announce.
 */
val loginButtonContent: @Composable RowScope.() -> Unit = @Composable {
    Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.AutoMirrored.Filled.Login, null, Modifier.size(18.dp), Color.White)
            androidx.compose.foundation.layout.Spacer(Modifier.width(6.dp))
            Text("اعمال مشخصات و ورود", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = hefaFont)
        }
}

/**
 * The emoji is drawn as Text, not as an Icon. It therefore depends on the device's emoji font and
 * has no content description.
 */
val copyIconContent: @Composable () -> Unit = @Composable {
        Text("📋", fontSize = 16.sp)
    }

/**
 * The AutoMirrored Send icon flips when the layout runs right-to-left.
 */
val sendIconContent: @Composable () -> Unit = @Composable {
    Icon(Icons.AutoMirrored.Filled.Send, "Send", Modifier.size(22.dp), Color.White)
}

/**
 * The Icons.Default arrow is not mirrored. With no tint given, Icon takes LocalContentColor from
 * its enclosing slot.
 */
val backIconContent: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.ArrowBack, "Back")
}

/**
 * The icon is decorative, with a null description and primary color at 60% alpha. The 16 dp end
 * padding keeps it off the row's trailing edge.
 */
val supportTopBarActions: @Composable RowScope.() -> Unit = @Composable {
        Icon(Icons.Default.HeadsetMic,
            null,
            Modifier
                .padding(end = 16.dp)
                .size(24.dp),
            MaterialTheme.colorScheme.primary.copy(alpha = 0.6f)
        )
    }
