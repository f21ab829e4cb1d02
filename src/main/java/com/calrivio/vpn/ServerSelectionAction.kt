/*
 * Builds the click handler for one server row. The selection callback is made once, up front, and
 * each click passes it to handleServerSelection together with the captured credentials and
 * connection flags.
 */
package com.calrivio.vpn

import android.content.Context
import androidx.compose.runtime.MutableState

internal fun serverSelectionAction(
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
    selectedServer: MutableState<Server?>,
    userSelectedServer: MutableState<Server?>,
    selectedTab: MutableState<VpnHomeTab>
): () -> Unit {
    // Made outside the lambda, so every click reuses this one callback instance.
    val onSelected = onServerSelected(server, selectedServer, userSelectedServer, selectedTab)
    return {
        handleServerSelection(
            server, context, mainActivity, viewModel, username, password,
            connected, connecting, retrying, disconnecting, checking, onSelected
        )
    }
}
