/*
 * Builds the signed-in home screen in Compose: a top bar with an announcement bell, three tabs
 * (server list, connect panel with account details, settings) chosen from a bottom bar, and the
 * dialogs the view model raises. VpnHomeScreen collects the view model's flows, derives the
 * connection booleans from vpnState, and holds the selected-server, user-choice, protocol-error
 * and navigation-guard states that it hands down to the tabs, which write back into them. Its
 * effects do the first data load, poll the unread count every 30 seconds, refetch on resume, pick
 * which server the connect tab shows, and return to login when the session has ended. The whole
 * tree, dialogs included, is laid out right-to-left, and HomeDialogs shows at most one view-model
 * dialog at a time by precedence. Settings write straight to AppPreferences, and logout clears the
 * stored account before it resets the back stack.
 */
package com.calrivio.vpn

import android.Manifest
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.DataUsage
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Redeem
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavController
import kotlinx.coroutines.delay
import java.util.Locale

import com.calrivio.vpn.ui.components.TariffsDialog
import com.calrivio.vpn.ui.theme.hefaFont

// ---------------------------------------------------------------------------------------------
// Screen
// ---------------------------------------------------------------------------------------------

/**
 * The home of a signed-in user: the servers of the active protocol, the connect tab with the
 * account and the dialogs the view model raises, and the settings.
 */
@Composable
fun VpnHomeScreen(
    username: String,
    password: String,
    navController: NavController,
    viewModel: VpnViewModel
) {
    // Used for the preference reads in the session check and is passed on to the tabs for toasts
    // and the connect call.
    val context = LocalContext.current
    // Keyed on the context, so the ContextWrapper chain is walked again only when the context
    // changes; a null result makes the server tab show its empty message and makes a connect tap
    // do nothing.
    val activity = remember(context) { context.findMainActivity() }

    // Saveable, so the tab is still open after a visit to the support chat.
    val selectedTab = rememberSaveable { mutableStateOf(VpnHomeTab.CONNECT) }
    // The route's password until the user changes it in the settings.
    val currentPassword = rememberSaveable(password) { mutableStateOf(password) }
    // The server the connect tab shows and connects to; the server-list items and the connect tab
    // can write it, and the selection effect below overwrites it when the connection state, list
    // or pings change.
    val selectedServer = remember { mutableStateOf<Server?>(null) }
    // The user's own pick. While no connection is live it outranks the best-ping choice, and a
    // protocol switch clears it.
    val userSelectedServer = remember { mutableStateOf<Server?>(null) }
    // Text under the protocol chips; each new value restarts the effect below, which hands it to
    // clearProtocolErrorAfterDelay.
    val protocolErrorMessage = remember { mutableStateOf<String?>(null) }
    // Guards the support-chat navigation against a double tap: the settings row sets it to true,
    // and the effect below resets it.
    val isNavigating = remember { mutableStateOf(false) }

    // Collected with by where only the value is read here; serverPings and activeProtocol stay
    // State objects so that children reading .value recompose themselves when they change.
    val serverList by viewModel.serverList.collectAsState()
    val isServersLoading by viewModel.isServersLoading.collectAsState()
    val serverPings = viewModel.serverPings.collectAsState()
    val activeProtocol = viewModel.activeProtocol.collectAsState()
    val profile by viewModel.userProfile.collectAsState()
    val vpnState by viewModel.vpnState.collectAsState()
    val activeServerId by viewModel.activeServerId.collectAsState()

    // Exactly one of these can be true, because all come from the single vpnState; CONNECTED is
    // not counted as busy.
    val connected = vpnState == VpnState.CONNECTED
    val connecting = vpnState == VpnState.CONNECTING
    val retrying = vpnState == VpnState.RETRYING
    val disconnecting = vpnState == VpnState.DISCONNECTING
    val checking = vpnState == VpnState.CHECKING_NETWORK
    // busy covers the four transitional states. Example: RETRYING gives busy = true and connected
    // = false, so the protocol chips refuse a switch and the connect button shows its spinner.
    val busy = connecting || retrying || disconnecting || checking

    // Recomputed only when the raw list, the profile or the protocol changes; a ping update alone
    // does not re-filter.
    val servers = remember(serverList, profile, activeProtocol.value) {
        viewModel.filterServers(serverList, profile, activeProtocol.value)
    }

    // The account's allowed protocol (a profile limited to one) decides the active one.
    LaunchedEffect(profile?.allowedProtocols) {
        // Runs again only when allowedProtocols changes; a null profile or a null field skips the
        // call.
        profile?.allowedProtocols?.let { applyAllowedProtocol(it, viewModel, activeProtocol) }
    }
    // Keyed on the message itself, so setting a new message cancels the previous run and starts a
    // fresh one for it.
    LaunchedEffect(protocolErrorMessage.value) { clearProtocolErrorAfterDelay(protocolErrorMessage) }
    // A session the server ended (the service's token check signed the account out) leaves for
    // the login screen once the tunnel is down.
    LaunchedEffect(vpnState) {
        // Both checks are needed: the session flag alone does not navigate while the tunnel is
        // still up or going down. popUpTo(0) inclusive empties the back stack, so back cannot
        // return here.
        if (vpnState == VpnState.DISCONNECTED && AppPreferences.isSessionTerminated(context)) {
            navController.navigate("login") { popUpTo(0) { inclusive = true } }
        }
    }
    // The effect restarts on every change of the flag, but only a change to true starts the reset.
    LaunchedEffect(isNavigating.value) {
        if (isNavigating.value) resetNavigatingAfterDelay(isNavigating)
    }

    // First load: servers and the other account data (the profile comes with ON_RESUME below);
    // then the unread count every half minute while the screen is shown.
    LaunchedEffect(Unit) {
        // These run once each time the screen enters composition, in this order; leaving
        // composition cancels the coroutine and with it the polling loop below.
        viewModel.fetchServers()
        viewModel.fetchNotifications()
        viewModel.fetchAdminMessages()
        // Once per view model: "later" on the update dialog holds for the session.
        if (viewModel.serverVersion.value == null) viewModel.checkForUpdates()
        // The loop ends only by cancellation, which takes effect at delay when the screen leaves
        // composition.
        while (true) {
            refreshUnreadCount(viewModel)
            // The first refresh happens at once, then every 30,000 ms, that is every 30 seconds.
            delay(30_000L)
        }
    }

    // Back in front (from the support chat or another app): profile and unread count again.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so a new owner gets the observer re-registered and the old result
    // disposed.
    DisposableEffect(lifecycleOwner) {
        // An observer added to a lifecycle that is already resumed receives the events up to its
        // current state, ON_RESUME included, so the first profile fetch happens here as well as on
        // each return to the foreground.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                refreshUnreadCount(viewModel)
                viewModel.fetchUserProfile()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // DisposableEffect must end in a DisposableEffectResult; this one is built from the owner
        // and the observer, and its dispose runs when the key changes or the screen leaves
        // composition.
        ObserverDisposable(lifecycleOwner, observer)
    }

    // The server the connect tab shows: the live connection's, else the user's choice, else the
    // one with the best ping.
    LaunchedEffect(servers, serverPings.value, connected, connecting, retrying, activeServerId) {
        // While a connection is live or being made, the shown server follows activeServerId; if
        // that id is not in the filtered list, the current selection is left as it is.
        if (connected || connecting || retrying) {
            servers.find { it.id == activeServerId }?.let { selectedServer.value = it }
            return@LaunchedEffect
        }
        // The user's pick is looked up again by id, so the connect tab gets the object from the
        // current list; a pick missing from the filtered list falls through to the steps below.
        val chosen = userSelectedServer.value?.let { u -> servers.find { it.id == u.id } }
        if (chosen != null) {
            selectedServer.value = chosen
            return@LaunchedEffect
        }
        // The current selection is kept only if it is still in the list and has a ping entry.
        // Example: the selection has id 7 and the pings map has no key 7, so pickBestServer
        // replaces it; pickBestServer may also return null.
        val current = selectedServer.value?.let { c -> servers.find { it.id == c.id } }
        if (current == null || serverPings.value[current.id] == null) {
            selectedServer.value = viewModel.pickBestServer()
        }
    }

    // Back on the servers or settings tab returns to the connect tab; on the connect tab the
    // handler is disabled, so back goes on to the system.
    BackHandler(enabled = selectedTab.value != VpnHomeTab.CONNECT) {
        selectedTab.value = VpnHomeTab.CONNECT
    }

    // The provider wraps the Scaffold and HomeDialogs, so bars, tabs and dialogs all lay out
    // right-to-left, whatever the device locale.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Scaffold(
            containerColor = MaterialTheme.colorScheme.background,
            topBar = { HomeTopBar(viewModel) },
            bottomBar = { HomeBottomBar(selectedTab) }
        ) { padding ->
            Box(modifier = Modifier.fillMaxSize().padding(padding)) {
                // Only the selected tab is composed; switching tabs discards the state remembered
                // inside a tab, such as the settings dialog flags and the scroll position.
                when (selectedTab.value) {
                    // The list receives the shared selection states, so a pick made there is
                    // visible to the selection effect and to the connect tab.
                    VpnHomeTab.SERVERS -> ServersTab(
                        servers = servers,
                        isLoading = isServersLoading,
                        activity = activity,
                        viewModel = viewModel,
                        username = username,
                        password = currentPassword.value,
                        connected = connected,
                        connecting = connecting,
                        retrying = retrying,
                        disconnecting = disconnecting,
                        checking = checking,
                        selectedTab = selectedTab,
                        selectedServer = selectedServer,
                        serverPings = serverPings,
                        activeProtocol = activeProtocol,
                        userSelectedServer = userSelectedServer
                    )
                    // The connect tab is given currentPassword, so a password changed in the
                    // settings is used by the next connect.
                    VpnHomeTab.CONNECT -> ConnectTab(
                        viewModel = viewModel,
                        activity = activity,
                        username = username,
                        password = currentPassword.value,
                        selectedTab = selectedTab,
                        selectedServer = selectedServer,
                        userSelectedServer = userSelectedServer,
                        activeProtocol = activeProtocol,
                        protocolErrorMessage = protocolErrorMessage,
                        vpnState = vpnState,
                        busy = busy
                    )
                    // onPasswordChanged writes into currentPassword, which the two other tabs
                    // read.
                    VpnHomeTab.SETTINGS -> SettingsTab(
                        viewModel = viewModel,
                        navController = navController,
                        isNavigating = isNavigating,
                        onPasswordChanged = { currentPassword.value = it }
                    )
                }
            }
        }

        // Composed outside the Scaffold but inside the RTL provider, so these dialogs appear over
        // any tab.
        HomeDialogs(viewModel)
    }
}

/** The activity behind a Compose context, unwrapping ContextWrappers. */
private fun Context.findMainActivity(): MainActivity? {
    // Starts at this context and follows baseContext through each ContextWrapper.
    var c: Context? = this
    // Stops at the first context that is not a wrapper; if no MainActivity was met on the way, the
    // result is null.
    while (c is ContextWrapper) {
        if (c is MainActivity) return c
        c = c.baseContext
    }
    return null
}

/**
 * Short-duration toast used for all feedback on this screen.
 */
private fun toast(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

/** Seconds as HH:MM:SS in Persian digits. */
private fun formatDuration(totalSeconds: Int): String {
    // Negative input is shown as zero. Example: 3725 gives 1 h, 2 min, 5 s, so 01:02:05; hours do
    // not wrap, so 360000 gives 100:00:00.
    val s = totalSeconds.coerceAtLeast(0)
    // Locale.ENGLISH fixes the digits the format writes, so the string handed to toPersianNumbers
    // does not depend on the device locale.
    return String.format(Locale.ENGLISH, "%02d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60).toPersianNumbers()
}

/** Megabytes as gigabytes with up to two decimals, in Persian digits. */
private fun formatMbAsGb(mb: Long): String {
    // Example: 2048 MB is 2.0 GB and prints as 2; 1536 MB is 1.5 GB and prints as 1.50 with %.2f.
    val gb = mb / 1024.0
    val text = if (gb == Math.floor(gb)) gb.toLong().toString() else String.format(Locale.ENGLISH, "%.2f", gb)
    // The unit word is appended before the digit conversion, so one call converts the whole
    // string.
    return "$text گیگابایت".toPersianNumbers()
}

// ---------------------------------------------------------------------------------------------
// Bars
// ---------------------------------------------------------------------------------------------

@Composable
private fun HomeTopBar(viewModel: VpnViewModel) {
    val notificationMessage by viewModel.notificationMessage.collectAsState()
    val notificationGlow by viewModel.showNotificationGlow.collectAsState()
    // Local to the bar; the bell opens the announcement even after the automatic one in
    // HomeDialogs was dismissed.
    var showAnnouncement by remember { mutableStateOf(false) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(R.drawable.logo),
            contentDescription = null,
            modifier = Modifier.size(36.dp)
        )
        Spacer(Modifier.width(10.dp))
        Text(
            "حفاظت وی‌پی‌ان",
            modifier = Modifier.weight(1f),
            fontFamily = hefaFont,
            fontWeight = FontWeight.Bold,
            fontSize = 18.sp,
            color = MaterialTheme.colorScheme.onSurface
        )
        // With a blank message there is no bell, so the announcement cannot be opened from here.
        if (notificationMessage.isNotBlank()) {
            IconButton(onClick = { showAnnouncement = true }) {
                // Pulses only while the glow flag is set, from scale 1 to 1.2 over 700 ms and
                // back; the icon and tint switch with the same flag.
                Pulsing(active = notificationGlow, from = 1f, to = 1.2f, millis = 700) { scale ->
                    Icon(
                        if (notificationGlow) Icons.Default.NotificationsActive else Icons.Default.Notifications,
                        contentDescription = "اطلاعیه",
                        tint = if (notificationGlow) Color(0xFFFFB300) else MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.scale(scale)
                    )
                }
            }
        }
    }

    // Closing this copy also marks the notification dismissed, which stops HomeDialogs from
    // showing the same announcement automatically.
    if (showAnnouncement) {
        AnnouncementDialog(viewModel, onDismiss = {
            showAnnouncement = false
            viewModel.setNotificationDismissed(true)
        })
    }
}

@Composable
private fun HomeBottomBar(selectedTab: MutableState<VpnHomeTab>) {
    NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
        // Items follow the enum's declaration order, and under the RTL provider the first entry
        // sits at the right.
        VpnHomeTab.entries.forEach { tab ->
            val (label, icon) = when (tab) {
                VpnHomeTab.SERVERS -> "سرورها" to Icons.Default.Dns
                VpnHomeTab.CONNECT -> "اتصال" to Icons.Default.PowerSettingsNew
                VpnHomeTab.SETTINGS -> "تنظیمات" to Icons.Default.Settings
            }
            NavigationBarItem(
                selected = selectedTab.value == tab,
                onClick = { selectedTab.value = tab },
                icon = { Icon(icon, contentDescription = label) },
                label = { Text(label, fontFamily = hefaFont, fontSize = 12.sp) }
            )
        }
    }
}

// ---------------------------------------------------------------------------------------------
// SERVERS tab
// ---------------------------------------------------------------------------------------------

@Composable
private fun ServersTab(
    servers: List<Server>,
    isLoading: Boolean,
    activity: MainActivity?,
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
    activeProtocol: State<String>,
    userSelectedServer: MutableState<Server?>
) {
    val context = LocalContext.current
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The count is that of the filtered list for the active protocol, not of everything
            // the server returned.
            Text(
                "سرورهای ${protocolLabel(activeProtocol.value)} (${servers.size.toPersianNumbers()})",
                modifier = Modifier.weight(1f),
                fontFamily = hefaFont,
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp,
                color = MaterialTheme.colorScheme.onBackground
            )
            // Refresh is disabled while a load is running.
            IconButton(onClick = { viewModel.fetchServers() }, enabled = !isLoading) {
                Icon(Icons.Default.Refresh, contentDescription = "به‌روزرسانی فهرست")
            }
        }
        when {
            // The spinner shows only on a load with nothing to list; during a reload with servers
            // present, the old list stays on screen.
            isLoading && servers.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // A missing MainActivity also leads here, so the list is hidden even when servers
            // exist.
            servers.isEmpty() || activity == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    "سروری برای این پروتکل در دسترس نیست",
                    fontFamily = hefaFont,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center
                )
            }
            else -> {
                // Both helpers are rebuilt only when the list changes. Lazy keys must be unique,
                // so two servers with the same id would make LazyColumn throw.
                val keyFunction = remember(servers) { ItemKeyFunction({ (it as Server).id }, servers) }
                val contentTypeFunction = remember(servers) { ItemContentTypeFunction(NoContentTypeFunction, servers) }
                // Collected here as well as in the screen, so only this branch recomposes when the
                // active id changes.
                val activeId by viewModel.activeServerId.collectAsState()
                // -1 is passed when no connection is live or being made; otherwise it is the view
                // model's active server id.
                val activeConnectedServerId = if (connected || connecting || retrying) activeId else -1
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 16.dp)
                ) {
                    // The key falls back to the index when keyFunction gives null.
                    items(
                        count = servers.size,
                        key = { index -> keyFunction(index) ?: index },
                        contentType = contentTypeFunction
                    ) { index ->
                        VpnServerItemContent(
                            index = index,
                            items = servers,
                            activeConnectedServerId = activeConnectedServerId,
                            context = context,
                            activity = activity,
                            viewModel = viewModel,
                            username = username,
                            password = password,
                            connected = connected,
                            connecting = connecting,
                            retrying = retrying,
                            disconnecting = disconnecting,
                            checking = checking,
                            selectedTab = selectedTab,
                            selectedServer = selectedServer,
                            serverPings = serverPings,
                            activeProtocolState = activeProtocol,
                            userSelectedServer = userSelectedServer
                        )
                    }
                }
            }
        }
    }
}

// ---------------------------------------------------------------------------------------------
// CONNECT tab
// ---------------------------------------------------------------------------------------------

@Composable
private fun ConnectTab(
    viewModel: VpnViewModel,
    activity: MainActivity?,
    username: String,
    password: String,
    selectedTab: MutableState<VpnHomeTab>,
    selectedServer: MutableState<Server?>,
    userSelectedServer: MutableState<Server?>,
    activeProtocol: State<String>,
    protocolErrorMessage: MutableState<String?>,
    vpnState: VpnState,
    busy: Boolean
) {
    val context = LocalContext.current
    // Everything below is read from the view model; this tab keeps no connection state of its own.
    val statusMessage by viewModel.statusMessage.collectAsState()
    val timeSeconds by viewModel.timeSeconds.collectAsState()
    val sessionTraffic by viewModel.sessionTraffic.collectAsState()
    val vpnPublicIp by viewModel.vpnPublicIp.collectAsState()
    val serverCountry by viewModel.serverCountry.collectAsState()
    val operatorIp by viewModel.operatorIp.collectAsState()
    val operatorCountry by viewModel.operatorCountry.collectAsState()
    val pingValue by viewModel.pingValue.collectAsState()
    val profile by viewModel.userProfile.collectAsState()
    val vlessCount by viewModel.vlessCount.collectAsState()
    val ovpnCount by viewModel.ovpnCount.collectAsState()

    val connected = vpnState == VpnState.CONNECTED
    // active covers connected, connecting and retrying; in any of these, a tap on the button
    // disconnects.
    val active = connected || vpnState == VpnState.CONNECTING || vpnState == VpnState.RETRYING

    // Order matters: disconnecting and checking are refused first, then any active state
    // disconnects (so a tap during connecting cancels it), and only an idle or failed state
    // connects.
    fun onConnectClick() {
        when {
            vpnState == VpnState.DISCONNECTING || vpnState == VpnState.CHECKING_NETWORK ->
                toast(context, "لطفاً تا پایان عملیات جاری صبر کنید")
            active -> viewModel.disconnect(context)
            else -> {
                val server = selectedServer.value
                // With no server chosen, the tap toasts and opens the server list instead of
                // connecting.
                if (server == null) {
                    toast(context, "ابتدا یک سرور انتخاب کنید")
                    selectedTab.value = VpnHomeTab.SERVERS
                } else if (activity != null) {
                    // The protocol is read from the State at tap time, so a protocol switch made
                    // on this tab is the one used.
                    viewModel.prepareAndConnect(server, activeProtocol.value, context, activity, username, password)
                }
            }
        }
    }

    fun onProtocolClick(protocol: String) {
        // Tapping the protocol already active does nothing, not even clearing an error.
        if (protocol == activeProtocol.value) return
        // A missing profile or field counts as "both", which lets either protocol be chosen.
        val allowed = profile?.allowedProtocols ?: "both"
        when {
            // Switching is refused in any active or busy state, ahead of the account check.
            active || busy -> protocolErrorMessage.value = "برای تغییر پروتکل ابتدا اتصال را قطع کنید"
            // && binds tighter than ||. The account value "openvpn" maps to the protocol key
            // "ovpn". Example: allowed "vless" and a tap on "ovpn" gives the error naming vless;
            // any other allowed value passes.
            allowed == "openvpn" && protocol != "ovpn" || allowed == "vless" && protocol != "vless" ->
                protocolErrorMessage.value =
                    "حساب شما فقط به پروتکل ${protocolLabel(if (allowed == "vless") "vless" else "ovpn")} دسترسی دارد"
            else -> {
                // Both selections are cleared, so after the filter recomputes for the new protocol
                // the selection effect reaches pickBestServer.
                viewModel.setActiveProtocol(protocol)
                userSelectedServer.value = null
                selectedServer.value = null
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Protocol choice
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The counts come from the view model's own counters, not from the filtered list.
            ProtocolChip(
                label = "V2Ray (${vlessCount.toPersianNumbers()})",
                selected = activeProtocol.value == "vless",
                modifier = Modifier.weight(1f),
                onClick = { onProtocolClick("vless") }
            )
            ProtocolChip(
                label = "OpenVPN (${ovpnCount.toPersianNumbers()})",
                selected = activeProtocol.value == "ovpn",
                modifier = Modifier.weight(1f),
                onClick = { onProtocolClick("ovpn") }
            )
        }
        // The error stays under the chips until something sets the state back to null.
        protocolErrorMessage.value?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, fontFamily = hefaFont, fontSize = 12.sp, color = MaterialTheme.colorScheme.error)
        }

        Spacer(Modifier.height(12.dp))

        // Selected server; a tap opens the list
        val server = selectedServer.value
        // The whole card is clickable and opens the server list.
        Card(
            modifier = Modifier.fillMaxWidth().clickable { selectedTab.value = VpnHomeTab.SERVERS },
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The flag key is the country, or the name when the country is null or blank; with
                // no server both are null and getFlagEmoji gets null.
                val countryKey = server?.country?.takeIf { it.isNotBlank() } ?: server?.name
                Text(CountryLocalization.getFlagEmoji(countryKey), fontSize = 26.sp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    // A non-blank displayTitle wins over the name; with no server a placeholder is
                    // shown.
                    Text(
                        server?.let { it.displayTitle?.takeIf { t -> t.isNotBlank() } ?: it.name } ?: "انتخاب سرور",
                        fontFamily = hefaFont,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    // The country line uses the same key as the flag.
                    Text(
                        if (server != null) CountryLocalization.getPersianName(countryKey)
                        else "سروری انتخاب نشده است",
                        fontFamily = hefaFont,
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null)
            }
        }

        Spacer(Modifier.height(24.dp))

        // Connect button
        val waiting = busy && !connected
        Box(contentAlignment = Alignment.Center, modifier = Modifier.size(200.dp)) {
            // The progress ring surrounds the button in the four transitional states.
            if (waiting) {
                CircularProgressIndicator(modifier = Modifier.fillMaxSize(), strokeWidth = 4.dp)
            }
            // The button pulses between 0.94 and 1.04 over 800 ms each way while waiting, and sits
            // at scale 1 otherwise.
            Pulsing(active = waiting, from = 0.94f, to = 1.04f, millis = 800) { scale ->
                Image(
                    painter = painterResource(if (active) R.drawable.ic_vpn_disconnect else R.drawable.ic_vpn_connect),
                    contentDescription = if (active) "قطع اتصال" else "اتصال",
                    modifier = Modifier
                        .size(176.dp)
                        .scale(scale)
                        .clip(CircleShape)
                        .clickable { onConnectClick() }
                )
            }
        }

        Spacer(Modifier.height(16.dp))

        // Status and timer
        Text(
            statusMessage.ifBlank { stateLabel(vpnState) },
            fontFamily = hefaFont,
            fontWeight = FontWeight.Bold,
            fontSize = 16.sp,
            textAlign = TextAlign.Center,
            color = when (vpnState) {
                // Green only when connected; failure states use the theme's error colour.
                VpnState.CONNECTED -> Color(0xFF2E7D32)
                VpnState.FAILED, VpnState.ERROR -> MaterialTheme.colorScheme.error
                else -> MaterialTheme.colorScheme.onBackground
            }
        )
        // The timer appears only while connected.
        if (connected) {
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Timer, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text(formatDuration(timeSeconds), fontFamily = hefaFont, fontSize = 18.sp)
            }
        }

        Spacer(Modifier.height(16.dp))

        // Addresses, ping and traffic
        InfoCard {
            // The operator address is always listed; a blank address shows a dash.
            InfoRow(Icons.Default.Public, "آی‌پی اپراتور", ipText(operatorIp, operatorCountry))
            // The tunnel address shows only while connected, otherwise a dash.
            InfoRow(Icons.Default.Lock, "آی‌پی وی‌پی‌ان", if (connected) ipText(vpnPublicIp, serverCountry) else "—")
            // Ping appears only while connected.
            if (connected) {
                InfoRow(
                    Icons.Default.Timer,
                    "پینگ",
                    pingText(pingValue)
                )
            }
            // A blank traffic string shows a zero in Persian digits.
            InfoRow(Icons.Default.DataUsage, "ترافیک این نشست", sessionTraffic.ifBlank { "۰" })
        }

        Spacer(Modifier.height(12.dp))

        // Account
        profile?.let { AccountCard(it) }

        Spacer(Modifier.height(24.dp))
    }
}

/** Gives content a scale that swings between from and to while active; 1 otherwise, with no animation running. */
@Composable
private fun Pulsing(active: Boolean, from: Float, to: Float, millis: Int, content: @Composable (Float) -> Unit) {
    // Returning early means the infinite transition is not composed while inactive; when it turns
    // active again a new transition starts from the from value.
    if (!active) {
        content(1f)
        return
    }
    val transition = rememberInfiniteTransition(label = "pulse")
    // tween(millis) covers one direction and Reverse plays it back, so a full swing takes twice
    // millis: 1400 ms for the bell.
    val scale by transition.animateFloat(
        initialValue = from,
        targetValue = to,
        animationSpec = infiniteRepeatable(tween(millis), RepeatMode.Reverse),
        label = "pulseScale"
    )
    content(scale)
}

/**
 * A null or blank address gives a dash.
 */
private fun ipText(ip: String?, country: String?): String {
    if (ip.isNullOrBlank()) return "—"
    val c = country?.takeIf { it.isNotBlank() }
    // The country is added in parentheses only when non-blank, and the whole string goes through
    // toPersianNumbers.
    return if (c != null) "${ip.toPersianNumbers()} ($c)" else ip.toPersianNumbers()
}

/**
 * An expression over the enum, so a new VpnState will not compile until it gets a label here.
 */
private fun stateLabel(state: VpnState): String = when (state) {
    VpnState.IDLE, VpnState.DISCONNECTED -> "قطع"
    VpnState.CHECKING_NETWORK -> "بررسی اتصال اینترنت..."
    VpnState.CONNECTING -> "در حال اتصال..."
    VpnState.CONNECTED -> "متصل"
    VpnState.DISCONNECTING -> "در حال قطع اتصال..."
    VpnState.RETRYING -> "تلاش مجدد برای اتصال..."
    VpnState.FAILED, VpnState.ERROR -> "اتصال ناموفق بود"
}

@Composable
private fun ProtocolChip(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // clip comes before background and clickable, so the colour and the touch ripple both follow
    // the rounded shape; the padding is inside the touch area.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            label,
            fontFamily = hefaFont,
            fontWeight = FontWeight.Bold,
            color = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
        )
    }
}

@Composable
private fun InfoCard(content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        // Rows inside the card get 10 dp between them.
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { content() }
    }
}

@Composable
private fun InfoRow(icon: ImageVector, label: String, value: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(10.dp))
        Text(
            label,
            modifier = Modifier.weight(1f),
            fontFamily = hefaFont,
            fontSize = 13.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(
            value,
            fontFamily = hefaFont,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            color = MaterialTheme.colorScheme.onSurface
        )
    }
}

@Composable
private fun AccountCard(profile: UserProfile) {
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    InfoCard {
        // The account name is shown as the profile stores it.
        InfoRow(Icons.Default.AccountCircle, "حساب کاربری", profile.username)
        // The inactive warning is shown in addition to the rest of the card, not instead of it.
        if (!profile.isActive) {
            Text("حساب شما غیرفعال است", fontFamily = hefaFont, color = MaterialTheme.colorScheme.error)
        }
        if (profile.isVolumeUnlimited) {
            InfoRow(Icons.Default.DataUsage, "حجم", "نامحدود")
        } else {
            // Example: a 50 GB limit is 51,200 MB; with 12,800 MB used, 38,400 MB remains, shown
            // as 37.50 gigabytes of 50.
            val limitMb = profile.volumeLimitGb * 1024
            // Use above the limit shows zero remaining rather than a negative amount.
            val remainingMb = (limitMb - profile.usedMb).coerceAtLeast(0)
            InfoRow(
                Icons.Default.DataUsage,
                "حجم باقی‌مانده",
                "${formatMbAsGb(remainingMb)} از ${profile.volumeLimitGb.toPersianNumbers()}"
            )
            // The bar is skipped when the limit is zero, which would divide by zero. Example:
            // 12,800 of 51,200 MB fills a quarter.
            if (limitMb > 0) {
                LinearProgressIndicator(
                    progress = { (profile.usedMb.toFloat() / limitMb).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp))
                )
            }
        }
        // The gift row appears only when some gift volume was ever granted; what is left is
        // clamped at zero.
        if (profile.giftTotalMb > 0) {
            val giftLeft = (profile.giftTotalMb - profile.giftUsedMb).coerceAtLeast(0)
            InfoRow(Icons.Default.CardGiftcard, "حجم هدیه باقی‌مانده", formatMbAsGb(giftLeft))
        }
        // A null or blank expiry shows the unlimited label.
        InfoRow(
            Icons.Default.CalendarMonth,
            "تاریخ انقضا",
            profile.expiresAt?.takeIf { it.isNotBlank() }?.let { PersianDateHelper.toPersianDate(it) } ?: "نامحدود"
        )
        InfoRow(
            Icons.Default.Devices,
            "تعداد دستگاه",
            if (profile.isDevicesUnlimited) "نامحدود" else "${profile.devicesLimit.toPersianNumbers()} دستگاه"
        )
        // The invite row appears only for a non-blank code.
        profile.inviteCode?.takeIf { it.isNotBlank() }?.let { code ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.LocalOffer, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(10.dp))
                Text(
                    "کد دعوت شما",
                    modifier = Modifier.weight(1f),
                    fontFamily = hefaFont,
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(code, fontFamily = hefaFont, fontWeight = FontWeight.Bold)
                // The copy button puts the code on the clipboard and confirms with a toast.
                IconButton(onClick = {
                    clipboard.setText(AnnotatedString(code))
                    toast(context, "کد دعوت کپی شد")
                }) {
                    Icon(Icons.Default.ContentCopy, contentDescription = "کپی", modifier = Modifier.size(18.dp))
                }
            }
        }
    }
}

// ---------------------------------------------------------------------------------------------
// SETTINGS tab
// ---------------------------------------------------------------------------------------------

@Composable
private fun SettingsTab(
    viewModel: VpnViewModel,
    navController: NavController,
    isNavigating: MutableState<Boolean>,
    onPasswordChanged: (String) -> Unit
) {
    val context = LocalContext.current
    val selectedTheme by viewModel.selectedTheme.collectAsState()
    val unreadCount by viewModel.unreadCount.collectAsState()

    // Read from preferences once per entry into composition; since switching tabs discards this
    // tab, reopening the settings reads them again.
    var soundEnabled by remember { mutableStateOf(AppPreferences.isNotificationSoundEnabled(context)) }
    var locationEnabled by remember { mutableStateOf(AppPreferences.isLocationSharingEnabled(context)) }
    var securityMethod by remember { mutableStateOf(AppPreferences.getSecurityMethod(context)) }
    var showAppPasswordDialog by remember { mutableStateOf(false) }
    var showChangePassword by remember { mutableStateOf(false) }
    var showGiftTransfer by remember { mutableStateOf(false) }
    var showTariffs by remember { mutableStateOf(false) }
    var showLogoutConfirm by remember { mutableStateOf(false) }

    // Registered during composition, as the activity-result API requires; the callback runs after
    // the system permission dialog closes.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        if (results.values.any { it }) {
            AppPreferences.setLocationSharingEnabled(context, true)
            locationEnabled = true
        } else {
            toast(context, "دسترسی به موقعیت مکانی داده نشد")
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Theme
        SettingsSection(Icons.Default.Palette, "پوسته برنامه") {
            // The theme constant itself is used as the row's text.
            listOf(AppPreferences.THEME_DARK, AppPreferences.THEME_LIGHT, AppPreferences.THEME_AUTO).forEach { theme ->
                RadioRow(theme, selectedTheme == theme) {
                    viewModel.setTheme(theme)
                }
            }
        }

        // Notification sound and location sharing
        SettingsSection(Icons.Default.Notifications, "اعلان‌ها و موقعیت") {
            // The preference is written first, then the local state moves the switch.
            SwitchRow(Icons.AutoMirrored.Filled.VolumeUp, "صدای اعلان‌ها", soundEnabled) {
                AppPreferences.setNotificationSoundEnabled(context, it)
                soundEnabled = it
            }
            // Turning off writes at once. Turning on needs a location permission: granted already
            // means immediate, otherwise the switch stays off until the launcher's callback.
            SwitchRow(Icons.Default.LocationOn, "اشتراک موقعیت مکانی", locationEnabled) { enable ->
                if (!enable) {
                    AppPreferences.setLocationSharingEnabled(context, false)
                    locationEnabled = false
                } else {
                    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED
                    if (granted) {
                        AppPreferences.setLocationSharingEnabled(context, true)
                        locationEnabled = true
                    } else {
                        locationPermissionLauncher.launch(
                            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                        )
                    }
                }
            }
        }

        // App lock
        SettingsSection(Icons.Default.Lock, "قفل برنامه") {
            listOf(
                AppPreferences.SECURITY_NONE to "بدون قفل",
                AppPreferences.SECURITY_PASSWORD to "رمز عبور",
                AppPreferences.SECURITY_FINGERPRINT to "اثر انگشت",
                AppPreferences.SECURITY_FACE to "تشخیص چهره"
            ).forEach { (method, label) ->
                RadioRow(label, securityMethod == method) {
                    // The radio moves only after the method is stored: at once for none, after
                    // onSave in the password dialog, and after a successful authentication for the
                    // two biometric options.
                    when (method) {
                        AppPreferences.SECURITY_NONE -> {
                            AppPreferences.setSecurityMethod(context, method)
                            securityMethod = method
                        }
                        AppPreferences.SECURITY_PASSWORD -> showAppPasswordDialog = true
                        else -> {
                            // Without a MainActivity behind the context, the tap does nothing.
                            val fragmentActivity = context.findMainActivity()
                            if (fragmentActivity == null) return@RadioRow
                            val title = if (method == AppPreferences.SECURITY_FACE) "تایید هویت با چهره"
                            else "تایید هویت با اثر انگشت"
                            // On error the stored method and the radio stay as they were.
                            SecurityUtils.authenticate(
                                fragmentActivity,
                                title,
                                onSuccess = {
                                    AppPreferences.setSecurityMethod(context, method)
                                    securityMethod = method
                                    toast(context, "قفل برنامه فعال شد")
                                },
                                onError = { toast(context, "احراز هویت انجام نشد") }
                            )
                        }
                    }
                }
            }
            // Changing the lock password is offered only while the password lock is active.
            if (securityMethod == AppPreferences.SECURITY_PASSWORD) {
                TextButton(onClick = { showAppPasswordDialog = true }) {
                    Text("تغییر رمز قفل برنامه", fontFamily = hefaFont)
                }
            }
        }

        // Account actions
        SettingsSection(Icons.Default.AccountCircle, "حساب کاربری") {
            ActionRow(Icons.Default.Key, "تغییر رمز عبور") { showChangePassword = true }
            ActionRow(Icons.Default.Redeem, "انتقال حجم هدیه") { showGiftTransfer = true }
            ActionRow(Icons.Default.LocalOffer, "تعرفه‌ها") { showTariffs = true }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .clickable {
                        // The flag blocks a second navigate from a double tap until the screen's
                        // effect resets it.
                        if (!isNavigating.value) {
                            isNavigating.value = true
                            navController.navigate("support/user")
                        }
                    }
                    .padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The badge appears only with a positive unread count, which the screen refreshes
                // every 30 seconds and on resume.
                BadgedBox(badge = {
                    if (unreadCount > 0) Badge { Text(unreadCount.toPersianNumbers()) }
                }) {
                    Icon(Icons.AutoMirrored.Filled.Chat, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                }
                Spacer(Modifier.width(12.dp))
                Text("پشتیبانی", modifier = Modifier.weight(1f), fontFamily = hefaFont)
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null)
            }
        }

        // Logout
        Button(
            onClick = { showLogoutConfirm = true },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.error,
                contentColor = MaterialTheme.colorScheme.onError
            )
        ) {
            SettingsLogoutButtonLabel()
        }
        Spacer(Modifier.height(12.dp))
    }

    if (showAppPasswordDialog) {
        // onSave stores the password before the method, updates the radio and closes the dialog.
        AppPasswordDialog(
            onDismiss = { showAppPasswordDialog = false },
            onSave = { pass ->
                AppPreferences.setAppPassword(context, pass)
                AppPreferences.setSecurityMethod(context, AppPreferences.SECURITY_PASSWORD)
                securityMethod = AppPreferences.SECURITY_PASSWORD
                showAppPasswordDialog = false
                toast(context, "رمز قفل برنامه ذخیره شد")
            }
        )
    }
    if (showChangePassword) {
        // onChanged reaches VpnHomeScreen's currentPassword, which the connect calls use.
        ChangePasswordDialog(viewModel, onChanged = onPasswordChanged, onDismiss = { showChangePassword = false })
    }
    if (showGiftTransfer) {
        GiftTransferDialog(viewModel, onDismiss = { showGiftTransfer = false })
    }
    if (showTariffs) {
        // The tariffs dialog manages its own content; only its visibility is held here.
        TariffsDialog(onDismiss = { showTariffs = false })
    }
    if (showLogoutConfirm) {
        // The dialog flag is cleared before logout runs, so the dialog does not linger during
        // navigation.
        ConfirmDialog(
            title = "خروج از حساب",
            text = "آیا می‌خواهید از حساب کاربری خود خارج شوید؟ اتصال فعلی قطع خواهد شد.",
            confirmLabel = "خروج",
            onConfirm = {
                showLogoutConfirm = false
                logout(context, viewModel, navController)
            },
            onDismiss = { showLogoutConfirm = false }
        )
    }
}

/** Disconnects and forgets the account, then opens the login screen with nothing behind it. */
private fun logout(context: Context, viewModel: VpnViewModel, navController: NavController) {
    // The disconnect is requested before any stored account data is cleared.
    viewModel.disconnect(context)
    // The logged-in flag, auth data, credentials and app-lock settings are all cleared, so the
    // next start shows login without a lock.
    AppPreferences.setLoggedIn(context, false)
    AppPreferences.clearAuthData(context)
    AppPreferences.clearCredentials(context)
    AppPreferences.clearSecuritySettings(context)
    HefaVpnService.clearSession()
    // The view model is reset before navigating, so the screen it lands on does not see the old
    // account's state.
    viewModel.resetState()
    // popUpTo(0) inclusive empties the back stack, so back from login cannot reach this screen.
    navController.navigate("login") {
        popUpTo(0) { inclusive = true }
    }
}

@Composable
private fun SettingsSection(icon: ImageVector, title: String, content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        // Each section is an icon title, a divider, then the caller's rows.
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(10.dp))
                Text(title, fontFamily = hefaFont, fontWeight = FontWeight.Bold, fontSize = 15.sp)
            }
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            content()
        }
    }
}

@Composable
private fun RadioRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // Both the row and the radio button call onClick, so a tap anywhere on the row selects.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = selected, onClick = onClick)
        Text(label, fontFamily = hefaFont)
    }
}

@Composable
private fun SwitchRow(icon: ImageVector, label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Only the switch reacts to touch; a tap on the label does nothing.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(12.dp))
        Text(label, modifier = Modifier.weight(1f), fontFamily = hefaFont)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
private fun ActionRow(icon: ImageVector, label: String, onClick: () -> Unit) {
    // clip before clickable keeps the ripple inside the rounded shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(12.dp))
        Text(label, modifier = Modifier.weight(1f), fontFamily = hefaFont)
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null)
    }
}

// ---------------------------------------------------------------------------------------------
// Dialogs
// ---------------------------------------------------------------------------------------------

@Composable
private fun DialogText(text: String) {
    Text(text, fontFamily = hefaFont, fontSize = 14.sp, lineHeight = 22.sp, modifier = Modifier.fillMaxWidth())
}

@Composable
private fun DialogTitle(text: String, icon: ImageVector? = null) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (icon != null) {
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(8.dp))
        }
        Text(text, fontFamily = hefaFont, fontWeight = FontWeight.Bold, fontSize = 17.sp)
    }
}

@Composable
private fun MessageDialog(title: String, text: String, icon: ImageVector? = null, buttonLabel: String = "متوجه شدم", onRetry: (() -> Unit)? = null, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { DialogTitle(title, icon) },
        text = { DialogText(text) },
        confirmButton = { TextButton(onClick = onDismiss) { Text(buttonLabel, fontFamily = hefaFont) } },
        dismissButton = if (onRetry == null) null else {
            { TextButton(onClick = onRetry) { Text("تلاش دوباره", fontFamily = hefaFont) } }
        }
    )
}

@Composable
private fun ConfirmDialog(title: String, text: String, confirmLabel: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // A tap outside counts as cancel, the same as the cancel button.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { DialogTitle(title) },
        text = { DialogText(text) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmLabel, fontFamily = hefaFont) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("انصراف", fontFamily = hefaFont) } }
    )
}

/** The dialogs the view model raises, one at a time, in this order of precedence. */
@Composable
private fun HomeDialogs(viewModel: VpnViewModel) {
    val context = LocalContext.current
    // Each flag is collected here; the when below shows only the first one that holds.
    val isMaxDevicesReached by viewModel.isMaxDevicesReached.collectAsState()
    val showReferralDialog by viewModel.showReferralDialog.collectAsState()
    val referralGiftMessage by viewModel.referralGiftMessage.collectAsState()
    val referralGiftDismissed by viewModel.isReferralGiftDismissed.collectAsState()
    val referralSubmitMessage by viewModel.referralSubmitMessage.collectAsState()
    val receivedGift by viewModel.receivedGift.collectAsState()
    val adminGift by viewModel.adminGift.collectAsState()
    val adminMessage by viewModel.currentAdminMessage.collectAsState()
    val showUpdateDialog by viewModel.showUpdateDialog.collectAsState()
    val notificationMessage by viewModel.notificationMessage.collectAsState()
    val notificationDismissed by viewModel.isNotificationDismissed.collectAsState()

    // The referral result is shown as a toast once the dialog has closed.
    LaunchedEffect(referralSubmitMessage, showReferralDialog) {
        val msg = referralSubmitMessage
        if (!showReferralDialog && !msg.isNullOrBlank()) {
            toast(context, msg)
            // Clearing the message means the toast is shown once.
            viewModel._referralSubmitMessage.value = null
        }
    }

    when {
        // Highest precedence: while this flag holds, no other dialog here is shown. Example: an
        // admin message and a received gift both pending show the admin message first and the gift
        // once the message is null.
        isMaxDevicesReached -> MessageDialog(
            title = "محدودیت دستگاه",
            text = "تعداد دستگاه‌های متصل به حساب شما به حداکثر رسیده است. برای اتصال، ابتدا یکی از دستگاه‌های دیگر را قطع کنید یا با پشتیبانی تماس بگیرید.",
            icon = Icons.Default.Devices,
            // The dialog closes once the server accepts the device (retryDeviceConnect clears the flag).
            onRetry = { viewModel.retryDeviceConnect {} },
            onDismiss = { viewModel._isMaxDevicesReached.value = false }
        )
        // Smart casts do not apply to delegated properties, hence the !! right after the null
        // check.
        adminMessage != null -> AdminMessageDialog(viewModel, adminMessage!!)
        showUpdateDialog -> UpdateDialog(viewModel)
        receivedGift != null -> {
            // Captured once, so the dismiss call gets the same gift object that was shown.
            val gift = receivedGift!!
            MessageDialog(
                title = "هدیه دریافت شد 🎁",
                text = "کاربر ${gift.fromUsername} مقدار ${gift.amountGb.toPersianNumbers()} گیگابایت حجم به شما هدیه داد.",
                icon = Icons.Default.CardGiftcard,
                onDismiss = { viewModel.dismissReceivedGift(gift) }
            )
        }
        adminGift != null -> {
            // Captured the same way; the amount arrives in megabytes and is shown as gigabytes.
            val gift = adminGift!!
            MessageDialog(
                title = "هدیه از طرف مدیریت 🎁",
                text = "مقدار ${formatMbAsGb(gift.amountMb.toLong())} حجم هدیه به حساب شما اضافه شد.",
                icon = Icons.Default.Redeem,
                onDismiss = { viewModel.dismissAdminGift(gift) }
            )
        }
        // Shown until its dismissed flag is set, even if the message stays.
        referralGiftMessage.isNotBlank() && !referralGiftDismissed -> MessageDialog(
            title = "هدیه دعوت 🎉",
            text = referralGiftMessage,
            icon = Icons.Default.Redeem,
            onDismiss = { viewModel.setReferralGiftDismissed(true) }
        )
        // The automatic announcement is shown until dismissed; the bell in the top bar can still
        // open it afterwards.
        notificationMessage.isNotBlank() && !notificationDismissed ->
            AnnouncementDialog(viewModel, onDismiss = { viewModel.setNotificationDismissed(true) })
        // Lowest precedence, so the referral prompt waits behind every other dialog.
        showReferralDialog -> ReferralDialog(viewModel)
    }
}

@Composable
private fun AnnouncementDialog(viewModel: VpnViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val message by viewModel.notificationMessage.collectAsState()
    val link by viewModel.notificationLink.collectAsState()
    // Read from preferences on each recomposition; a value of zero or less hides the date.
    val received = AppPreferences.getNotificationReceivedTime(context)
    // Only http and https links get the view button; anything else counts as no link.
    val url = link.takeIf { it.startsWith("http://") || it.startsWith("https://") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { DialogTitle("اطلاعیه", Icons.Default.Campaign) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                DialogText(message)
                if (received > 0) {
                    // Formats the stored epoch milliseconds in the device's default time zone
                    // before PersianDateHelper converts the text.
                    val date = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                        .format(java.util.Date(received))
                    Text(
                        PersianDateHelper.toPersianDate(date),
                        fontFamily = hefaFont,
                        fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        },
        confirmButton = {
            if (url != null) {
                TextButton(onClick = {
                    try {
                        // The new-task flag is added because the intent is started from a context
                        // that may not be an activity; a failure such as no app to open the link
                        // shows a toast.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (_: Exception) {
                        toast(context, "باز کردن پیوند ممکن نشد")
                    }
                    onDismiss()
                }) { Text("مشاهده", fontFamily = hefaFont) }
            } else {
                // With no usable link, one button closes the dialog.
                TextButton(onClick = onDismiss) { Text("متوجه شدم", fontFamily = hefaFont) }
            }
        },
        dismissButton = if (url != null) {
            { TextButton(onClick = onDismiss) { Text("بستن", fontFamily = hefaFont) } }
        } else null
    )
}

@Composable
private fun ReferralDialog(viewModel: VpnViewModel) {
    val context = LocalContext.current
    val reward by viewModel.referralRewardInfo.collectAsState()
    val submitMessage by viewModel.referralSubmitMessage.collectAsState()
    // Kept only while the dialog is composed; closing it loses the typed code.
    var code by remember { mutableStateOf("") }

    // A tap outside hides the prompt for this session; "no code" hides it for good.
    val hide = {
        viewModel.dismissedReferralInSession = true
        viewModel._showReferralDialog.value = false
        viewModel._referralSubmitMessage.value = null
    }
    val dismiss = {
        AppPreferences.setReferralDismissed(context, true)
        hide()
    }

    // Only positive rewards are listed. Example: 30 days and 2048 MB give a 30-day part and a
    // 2-gigabyte part joined with the Persian word for and.
    val rewardText = buildList {
        reward?.rewardDays?.takeIf { it > 0 }?.let { add("${it.toPersianNumbers()} روز اعتبار") }
        reward?.rewardVolumeMb?.takeIf { it > 0 }?.let { add(formatMbAsGb(it.toLong()) + " حجم") }
    }.joinToString(" و ")

    // A tap outside or back calls hide, which keeps the saved dismissal untouched.
    AlertDialog(
        onDismissRequest = hide,
        title = { DialogTitle("کد دعوت", Icons.Default.Redeem) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // With no positive reward the prompt leaves out the reward sentence.
                DialogText(
                    if (rewardText.isNotEmpty()) "اگر کسی شما را دعوت کرده، کد دعوت او را وارد کنید تا $rewardText هدیه بگیرید."
                    else "اگر کسی شما را دعوت کرده، کد دعوت او را وارد کنید."
                )
                // Input is trimmed on every keystroke, so spaces cannot be typed at either end.
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.trim() },
                    singleLine = true,
                    label = { Text("کد دعوت", fontFamily = hefaFont) },
                    modifier = Modifier.fillMaxWidth()
                )
                // While open, the submit result shows here in red; once the dialog closes,
                // HomeDialogs toasts it.
                submitMessage?.takeIf { it.isNotBlank() }?.let {
                    Text(it, fontFamily = hefaFont, fontSize = 12.sp, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            TextButton(enabled = code.isNotBlank(), onClick = { viewModel.submitReferral(code) }) {
                Text("ثبت", fontFamily = hefaFont)
            }
        },
        dismissButton = { TextButton(onClick = dismiss) { Text("کد ندارم", fontFamily = hefaFont) } }
    )
}

@Composable
private fun AdminMessageDialog(viewModel: VpnViewModel, message: AdminCardMessage) {
    val isConfirming by viewModel.isConfirmingAdminMessage.collectAsState()
    val error by viewModel.adminMessageError.collectAsState()
    // The type is matched case-insensitively; a null or unknown type gets the generic title and
    // info icon.
    val (title, icon) = when (message.cardType?.lowercase()) {
        "warning", "alert" -> "هشدار" to Icons.Default.WarningAmber
        "gift" -> "هدیه" to Icons.Default.CardGiftcard
        else -> "پیام مدیریت" to Icons.Default.Info
    }
    // An empty dismiss handler means back and outside taps do nothing; only the confirm button can
    // close it.
    AlertDialog(
        onDismissRequest = {},
        title = { DialogTitle(title, icon) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                DialogText(message.message.ensureRtlOrEmpty())
                message.createdAt?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        PersianDateHelper.toPersianDate(it),
                        fontFamily = hefaFont,
                        fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // A confirmation error stays in the dialog so the user can press again.
                error?.let { Text(it, fontFamily = hefaFont, fontSize = 12.sp, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Button(enabled = !isConfirming, onClick = { viewModel.confirmAdminMessage(message.id) }) {
                if (isConfirming) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                else Text("متوجه شدم", fontFamily = hefaFont)
            }
        }
    )
}

@Composable
private fun UpdateDialog(viewModel: VpnViewModel) {
    val serverVersion by viewModel.serverVersion.collectAsState()
    val downloading by viewModel.downloadingUpdate.collectAsState()
    val installReady by viewModel.installReady.collectAsState()
    // Dismissing only hides the dialog; serverVersion stays set, so the screen's first-load check
    // does not call checkForUpdates again.
    val dismiss = { viewModel._showUpdateDialog.value = false }
    // A tap outside closes only when no download is running.
    AlertDialog(
        onDismissRequest = { if (!downloading) dismiss() },
        title = { DialogTitle("نسخه جدید", Icons.Default.SystemUpdate) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                DialogText("نسخه جدید برنامه منتشر شده است. برای استفاده از امکانات و رفع اشکالات، برنامه را به‌روزرسانی کنید.")
                // The version shown is the server's version code, in Persian digits.
                serverVersion?.let { DialogText("نسخه: ${it.versionCode.toPersianNumbers()}") }
                if (downloading) LinearProgressIndicator(Modifier.fillMaxWidth())
            }
        },
        confirmButton = {
            when {
                // installReady is checked before downloading, so the install button wins if both
                // are set.
                installReady -> Button(onClick = { viewModel.installUpdate() }) { Text("نصب", fontFamily = hefaFont) }
                // A disabled button stands in for the label while downloading.
                downloading -> TextButton(onClick = {}, enabled = false) { Text("در حال دریافت...", fontFamily = hefaFont) }
                else -> Button(onClick = { viewModel.downloadUpdate() }) { Text("دریافت", fontFamily = hefaFont) }
            }
        },
        dismissButton = {
            if (!downloading) TextButton(onClick = dismiss) { Text("بعداً", fontFamily = hefaFont) }
        }
    )
}

@Composable
private fun AppPasswordDialog(onDismiss: () -> Unit, onSave: (String) -> Unit) {
    // Both fields and the error live only while the dialog is composed; each open starts blank.
    var pass by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { DialogTitle("رمز قفل برنامه", Icons.Default.Lock) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Typing in either field clears the error.
                PasswordField(pass, "رمز عبور") { pass = it; error = null }
                PasswordField(confirm, "تکرار رمز عبور") { confirm = it; error = null }
                error?.let { Text(it, fontFamily = hefaFont, fontSize = 12.sp, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                error = when {
                    // The only check is that both entries match; a match hands the password to
                    // onSave.
                    pass != confirm -> "رمز و تکرار آن یکسان نیستند"
                    else -> null
                }
                if (error == null) onSave(pass)
            }) { Text("ذخیره", fontFamily = hefaFont) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("انصراف", fontFamily = hefaFont) } }
    )
}

@Composable
private fun PasswordField(value: String, label: String, onChange: (String) -> Unit) {
    // Characters are masked and the keyboard is set for password entry.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        singleLine = true,
        label = { Text(label, fontFamily = hefaFont) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
private fun ChangePasswordDialog(viewModel: VpnViewModel, onChanged: (String) -> Unit, onDismiss: () -> Unit) {
    val status by viewModel.changePasswordStatus.collectAsState()
    var pass by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Resetting the status before closing makes the next open start from the form, not from the
    // last result.
    val close = {
        viewModel.resetChangePasswordStatus()
        onDismiss()
    }
    // The new password is the one the next connection authenticates with.
    LaunchedEffect(status) {
        // Runs when the status changes; on success onChanged gets the password in the field, which
        // becomes the one the tabs use.
        if (status is ChangePasswordStatus.Success) onChanged(pass)
    }
    // Outside taps are ignored while the request is running.
    AlertDialog(
        onDismissRequest = { if (status !is ChangePasswordStatus.Loading) close() },
        title = { DialogTitle("تغییر رمز عبور", Icons.Default.Key) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // On success the fields are replaced by the server's message.
                when (val s = status) {
                    is ChangePasswordStatus.Success -> DialogText(s.message)
                    else -> {
                        PasswordField(pass, "رمز عبور جدید") { pass = it; error = null }
                        PasswordField(confirm, "تکرار رمز عبور جدید") { confirm = it; error = null }
                        if (s is ChangePasswordStatus.Loading) LinearProgressIndicator(Modifier.fillMaxWidth())
                        // The local mismatch error takes precedence over an error from the server.
                        val shown = error ?: (s as? ChangePasswordStatus.Error)?.message
                        shown?.let { Text(it, fontFamily = hefaFont, fontSize = 12.sp, color = MaterialTheme.colorScheme.error) }
                    }
                }
            }
        },
        confirmButton = {
            if (status is ChangePasswordStatus.Success) {
                TextButton(onClick = close) { Text("بستن", fontFamily = hefaFont) }
            } else {
                // Disabled while a request is running, so it cannot be sent twice.
                TextButton(enabled = status !is ChangePasswordStatus.Loading, onClick = {
                    error = when {
                        pass != confirm -> "رمز عبور و تکرار آن یکسان نیستند"
                        else -> null
                    }
                    if (error == null) viewModel.changePassword(pass)
                }) { Text("تغییر رمز", fontFamily = hefaFont) }
            }
        },
        dismissButton = {
            if (status !is ChangePasswordStatus.Success) {
                // Once successful, only the close button remains.
                TextButton(onClick = close) { Text("انصراف", fontFamily = hefaFont) }
            }
        }
    )
}

@Composable
private fun GiftTransferDialog(viewModel: VpnViewModel, onDismiss: () -> Unit) {
    val profile by viewModel.userProfile.collectAsState()
    val target by viewModel.giftTargetUser.collectAsState()
    val isLoading by viewModel.isGiftTransferLoading.collectAsState()
    val message by viewModel.giftTransferMessage.collectAsState()
    val success by viewModel.giftTransferSuccess.collectAsState()
    var targetName by remember { mutableStateOf("") }
    var amountText by remember { mutableStateOf("") }

    // Gift volume left in megabytes, clamped at zero; a null profile counts as zero.
    val availableMb = profile?.let { (it.giftTotalMb - it.giftUsedMb).coerceAtLeast(0) } ?: 0L
    // Integer division floors. Example: 2,500 MB allows 2 GB; 1,000 MB allows 0, so no amount can
    // be sent.
    val availableGb = (availableMb / 1024).toInt()
    // An empty or non-numeric field counts as zero.
    val amount = amountText.toIntOrNull() ?: 0
    // Clearing the transfer state on close makes the next open start with no target or message.
    val close = {
        viewModel.clearGiftTransferState()
        onDismiss()
    }

    AlertDialog(
        onDismissRequest = { if (!isLoading) close() },
        title = { DialogTitle("انتقال حجم هدیه", Icons.Default.Redeem) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // After success the Column returns early, so only the result text is shown.
                if (success) {
                    DialogText(message ?: "هدیه با موفقیت منتقل شد")
                    return@Column
                }
                DialogText("حجم هدیه قابل انتقال: ${formatMbAsGb(availableMb)}")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = targetName,
                        onValueChange = { targetName = it.trim() },
                        singleLine = true,
                        label = { Text("نام کاربری گیرنده", fontFamily = hefaFont) },
                        modifier = Modifier.weight(1f)
                    )
                    Spacer(Modifier.width(6.dp))
                    // Search needs a non-blank name and no running request.
                    OutlinedButton(
                        enabled = targetName.isNotBlank() && !isLoading,
                        onClick = { viewModel.searchUser(targetName) }
                    ) { Text("جستجو", fontFamily = hefaFont) }
                }
                // isActive == false treats a null flag as active; only an explicit false is marked
                // in red.
                target?.let { user ->
                    Text(
                        if (user.isActive == false) "کاربر ${user.username} غیرفعال است"
                        else "گیرنده: ${user.username}",
                        fontFamily = hefaFont,
                        fontSize = 13.sp,
                        color = if (user.isActive == false) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.primary
                    )
                }
                OutlinedTextField(
                    value = amountText,
                    onValueChange = { v -> amountText = v.filter { it.isDigit() }.take(4) },
                    singleLine = true,
                    label = { Text("مقدار (گیگابایت)", fontFamily = hefaFont) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth()
                )
                // The warning shows while the amount exceeds the whole gigabytes available; the
                // transfer button is disabled in the same case.
                if (amount > availableGb) {
                    Text(
                        "مقدار وارد شده بیش از حجم هدیه شماست",
                        fontFamily = hefaFont,
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.error
                    )
                }
                // Progress shows while a search or transfer is running.
                if (isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
                message?.let {
                    Text(it, fontFamily = hefaFont, fontSize = 12.sp, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            if (success) {
                TextButton(onClick = close) { Text("بستن", fontFamily = hefaFont) }
            } else {
                val user = target
                // Needs a found, not-inactive user whose name still matches the field, ignoring
                // case, so editing the name after a search disables it until the next search.
                // Example: 2 GB available and 3 entered gives disabled.
                TextButton(
                    enabled = !isLoading && user != null && user.isActive != false &&
                        user.username.equals(targetName, ignoreCase = true) && amount in 1..availableGb,
                    onClick = { if (user != null) viewModel.transferGift(user.username, amount) }
                ) { Text("انتقال", fontFamily = hefaFont) }
            }
        },
        dismissButton = {
            if (!success) {
                // Cancel is disabled while a request is running, matching the outside-tap rule.
                TextButton(onClick = close, enabled = !isLoading) { Text("انصراف", fontFamily = hefaFont) }
            }
        }
    )
}
