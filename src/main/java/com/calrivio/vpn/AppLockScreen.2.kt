package com.calrivio.vpn

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calrivio.vpn.ui.theme.hefaFont

@Composable
fun AppLockPasswordLabel() { Text("رمز عبور برنامه", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Right) }
@Composable
fun RowScope.AppLockUnlockButtonLabel() { Text("ورود به برنامه", fontFamily = hefaFont) }
@Composable
fun RowScope.SettingsLogoutButtonLabel() {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
        // The icon has no content description because the text next to it already labels the
        // action for screen readers. The auto-mirrored icon flips in right-to-left layouts.
        Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = null, modifier = Modifier.size(22.dp)); Spacer(Modifier.width(12.dp))
        Text("خروج از حساب کاربری", fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, fontFamily = hefaFont)
    }
}
