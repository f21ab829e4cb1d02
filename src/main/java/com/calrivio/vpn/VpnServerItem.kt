/*
 * Draws one server row of a lazy list. It reads the server at the given index, works out its
 * highlight and ping, and passes a remembered click handler from serverSelectionAction to
 * ServerSelectionItem.
 */
package com.calrivio.vpn

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.VpnServerItemContent(
    index: Int,
    items: List<Server>,
    activeConnectedServerId: Int,
    context: Context,
    activity: MainActivity,
    viewModel: VpnViewModel,
    username: String,
    password: String,
    connected: Boolean,
    connecting: Boolean,
    retrying: Boolean,
    disconnecting: Boolean,
    checking: Boolean,
    selectedTab: MutableState<VpnHomeTab>,
    selectedServer: MutableState<Server?>,
    serverPings: State<Map<Int, Int>>,
    activeProtocolState: State<String>,
    userSelectedServer: MutableState<Server?>
) {
    val server = items[index]
    // A row is active when it is the selected server or the connected one, so two rows can be
    // highlighted at once.
    val isActive = selectedServer.value?.id == server.id || activeConnectedServerId == server.id
    // A server with no entry in the ping map gets -1; an empty map gives -1 on every row.
    val ping = serverPings.value[server.id] ?: -1
    val protocol = activeProtocolState.value
    // Rebuilt only when a listed value changes, so recompositions with the same flags keep the
    // same handler.
    val onClick = remember(
        server, context, activity, viewModel, username, password,
        connected, connecting, retrying, disconnecting, checking, selectedTab
    ) {
        serverSelectionAction(
            server, context, activity, viewModel, username, password,
            connected, connecting, retrying, disconnecting, checking,
            selectedServer, userSelectedServer, selectedTab
        )
    }
    ServerSelectionItem(
        server = server,
        pingMs = ping,
        isActive = isActive,
        isExpiringSoon = false,
        activeProtocol = protocol,
        onClick = onClick
    )
}
