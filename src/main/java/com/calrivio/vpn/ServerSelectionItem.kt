/*
 * Builds one row of the server list and decides what a tap on that row does. ServerSelectionItem
 * lays out a Server together with a ping figure and flags supplied by the caller. protocolLabel,
 * pingColor and pingText turn the protocol id and the ping into the label, colour and text shown,
 * so the ping icon and the ping number always share a colour. handleServerSelection is the tap
 * handler: it reads activeServerId, activeProtocol and vpnState from VpnViewModel, refuses taps
 * while an operation is running, and makes sure an existing tunnel is stopped before
 * prepareAndConnect starts a new one.
 */
package com.calrivio.vpn

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import com.calrivio.vpn.ui.theme.hefaFont

/** Shown name of a protocol id: "vless" runs on Xray / Sing-Box, anything else on OpenVPN. */
internal fun protocolLabel(protocol: String): String = if (protocol == "vless") "V2Ray" else "OpenVPN"

/** Ping colour: green under 150 ms, amber under 300 ms, red above; grey when not measured (-1). */
internal fun pingColor(pingMs: Int): Color = when {
    // The branches are tested from the top, so any negative value lands here, not only -1. A
    // measured 149 is green, 150 is amber, 299 is amber and 300 is red.
    pingMs < 0 -> Color(0xFF9E9E9E)
    pingMs < 150 -> Color(0xFF2E7D32)
    pingMs < 300 -> Color(0xFFF9A825)
    else -> Color(0xFFC62828)
}

/**
 * A negative ping gets a fixed placeholder string. Any other value goes through toPersianNumbers
 * and gets an " ms" suffix, so 87 is shown as the converted digits for 87 followed by " ms".
 */
internal fun pingText(pingMs: Int): String =
    if (pingMs < 0) "نامشخص" else "${pingMs.toPersianNumbers()} ms"

/**
 * One row of the servers tab: flag, title and country, the protocol the list is showing, the
 * measured ping, and a mark on the row that is selected or connected.
 */
@Composable
internal fun ServerSelectionItem(
    server: Server,
    pingMs: Int,
    isActive: Boolean,
    isExpiringSoon: Boolean,
    activeProtocol: String,
    onClick: () -> Unit
) {
    // The row is laid out right to left whatever the device locale is, so the flag circle sits at
    // the right edge and the ping group at the left.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        // A null or blank displayTitle falls back to the server name. The next line uses the same
        // fallback for the country key, so a server with no country is looked up in
        // CountryLocalization by its name.
        val title = server.displayTitle?.takeIf { it.isNotBlank() } ?: server.name
        val countryKey = server.country?.takeIf { it.isNotBlank() } ?: server.name
        // The active row is marked in three ways: a container tinted with primary at 12% alpha, a
        // 1.5 dp primary border, and a raised elevation of 4 dp instead of 1 dp.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp)
                .clickable(onClick = onClick),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = if (isActive) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
                else MaterialTheme.colorScheme.surface
            ),
            border = if (isActive) BorderStroke(1.5.dp, MaterialTheme.colorScheme.primary) else null,
            elevation = CardDefaults.cardElevation(defaultElevation = if (isActive) 4.dp else 1.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.08f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Text(CountryLocalization.getFlagEmoji(countryKey), fontSize = 24.sp)
                }
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the text column only the width left after the 44 dp flag, the
                // spacers and the ping group. Long titles and subtitles are therefore cut with an
                // ellipsis instead of pushing the ping off the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        title,
                        fontFamily = hefaFont,
                        fontWeight = FontWeight.Bold,
                        fontSize = 15.sp,
                        color = MaterialTheme.colorScheme.onSurface,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.height(2.dp))
                    // The protocol shown here comes from the caller's activeProtocol and not from
                    // the server, so every row shows the same label at any one time.
                    Text(
                        "${CountryLocalization.getPersianName(countryKey)} • ${protocolLabel(activeProtocol)}",
                        fontFamily = hefaFont,
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The expiry warning adds a third line under the subtitle. It uses the same
                    // amber value as pingColor's middle band.
                    if (isExpiringSoon) {
                        Spacer(Modifier.height(2.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                Icons.Default.WarningAmber,
                                contentDescription = null,
                                tint = Color(0xFFF9A825),
                                modifier = Modifier.size(14.dp)
                            )
                            Spacer(Modifier.width(4.dp))
                            Text(
                                "اعتبار رو به پایان است",
                                fontFamily = hefaFont,
                                fontSize = 11.sp,
                                color = Color(0xFFF9A825)
                            )
                        }
                    }
                }
                Spacer(Modifier.width(8.dp))
                // The icon and the text both take their colour from pingColor(pingMs), so they
                // never disagree.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Icon(
                        Icons.Default.NetworkCheck,
                        contentDescription = null,
                        tint = pingColor(pingMs),
                        modifier = Modifier.size(16.dp)
                    )
                    Text(
                        pingText(pingMs),
                        fontFamily = hefaFont,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                        color = pingColor(pingMs)
                    )
                    // The check mark is the only icon in the row with a contentDescription, so it
                    // is the only one a screen reader announces.
                    if (isActive) {
                        Icon(
                            Icons.Default.CheckCircle,
                            contentDescription = "انتخاب شده",
                            tint = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.size(20.dp)
                        )
                    }
                }
            }
        }
    }
}

/**
 * A tap on a server row. While a connection is being made, retried, checked or torn down the tap
 * is refused. Otherwise the server is recorded as chosen (onSelected: both selections and the
 * connect tab) and connected with the active protocol; a live connection to another server is
 * closed first. A tap on the server already connected only shows it.
 */
internal fun handleServerSelection(
    server: Server,
    context: Context,
    mainActivity: MainActivity,
    viewModel: VpnViewModel,
    username: String,
    password: String,
    connected: Boolean,
    connecting: Boolean,
    retrying: Boolean,
    disconnecting: Boolean,
    checking: Boolean,
    onSelected: () -> Unit
) {
    // This check runs before onSelected, so a refused tap leaves the current selection unchanged
    // as well as starting no connection.
    if (connecting || retrying || disconnecting || checking) {
        Toast.makeText(context, "لطفاً تا پایان عملیات جاری صبر کنید", Toast.LENGTH_SHORT).show()
        return
    }
    // This value is read before onSelected runs, so it reflects the active server at the moment of
    // the tap.
    val alreadyConnectedHere = connected && viewModel.activeServerId.value == server.id
    // onSelected runs on both the "already connected here" path and the connect paths. Either way
    // the tapped server becomes the shown choice.
    onSelected()
    if (alreadyConnectedHere) return

    // The protocol is captured now. The delayed reconnect below therefore uses this value even if
    // activeProtocol changes during the wait.
    val protocol = viewModel.activeProtocol.value
    if (connected) {
        // The running tunnel is stopped first; the new one starts once the service reports it
        // down (or after ten seconds at the most).
        viewModel.disconnect(context)
        // The launch uses viewModelScope, so the wait and the reconnect continue for as long as
        // the ViewModel lives, independent of the row that was tapped.
        viewModel.viewModelScope.launch {
            // On timeout, withTimeoutOrNull returns null instead of throwing. The code then
            // carries on and connects anyway after the 10 s cap.
            withTimeoutOrNull(10_000L) {
                // first suspends until vpnState emits something other than CONNECTED or
                // DISCONNECTING. Because disconnect has only just been requested, the flow may
                // still hold CONNECTED, and this line waits that out.
                viewModel.vpnState.first { it != VpnState.CONNECTED && it != VpnState.DISCONNECTING }
            }
            // A further 500 ms passes between the old tunnel being reported down and the new
            // connection attempt.
            delay(500L)
            viewModel.prepareAndConnect(server, protocol, context, mainActivity, username, password)
        }
    } else {
        // No tunnel is up, so the connection starts at once without waiting on vpnState.
        viewModel.prepareAndConnect(server, protocol, context, mainActivity, username, password)
    }
}
