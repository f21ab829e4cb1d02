/*
 * Hosts the Compose UI and runs a two-step permission flow before starting the VPN service. A
 * caller hands a service intent to requestVPNPermission, which holds it in pendingVpnIntent. It
 * then asks for notification permission on Android 13+ if missing, then for VPN consent, and only
 * startPendingVpnService finally sends the intent. onStart and onStop tell HefaVpnService whether
 * the UI is visible, ask it to refresh its notification, and start or stop the view model's
 * foreground tasks. An app-lock flag, set on create and on restart when a security method is
 * configured, replaces the whole navigation graph with a lock screen until unlockApp clears it.
 */
package com.calrivio.vpn

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Bundle
import android.util.Log

import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

import com.calrivio.vpn.ui.theme.HefazatVPNTheme

import dev.brarovo.v2ray.V2rayController

class MainActivity : FragmentActivity() {

    /**
     * Service intent waiting on permission answers; null means no connect is in progress. That is
     * how the notification callback tells a connect request from the launch-time request in
     * onCreate. It is cleared after the start or on a VPN denial.
     */
    private var pendingVpnIntent: Intent? = null
    
    /**
     * Compose state, so writes here recompose the setContent tree; callers only get the read-only
     * isAppLocked view.
     */
    private val _isAppLocked = mutableStateOf(false)
    val isAppLocked: State<Boolean> = _isAppLocked
    
    // ✅ ViewModel for app-level background tasks
    private val vpnViewModel: VpnViewModel by lazy {
        // Scoped to this activity, so it is the same instance that viewModel() returns inside
        // setContent, where the activity is the default owner.
        ViewModelProvider(this)[VpnViewModel::class.java]
    }

    /**
     * Registered as a field initializer because launchers must be registered before the activity
     * starts. A refusal does not block the connect: isGranted is only logged.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            Log.d("HefaVPN", "Notification Permission Granted: $isGranted")
            // A connect that waited for this answer still needs the user's VPN consent.
            val consent = if (pendingVpnIntent != null) VpnService.prepare(this) else null
            // With no pending intent, consent stays null and startPendingVpnService only clears.
            // With a pending intent and consent already given, prepare returns null and the
            // service starts. Otherwise the VPN consent dialog comes next.
            if (consent != null) vpnLauncher.launch(consent) else startPendingVpnService()
        }

    private val vpnLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            Log.d("HefaVPN", "VPN Permission Granted")
            startPendingVpnService()
        } else {
            Log.d("HefaVPN", "VPN Permission Denied")
            // Dropping the intent on denial means a later notification answer cannot start the
            // service without consent.
            pendingVpnIntent = null
        }
    }
    
    override fun onStart() {
        super.onStart()
        // The static flag is set before the refresh so the service reads the new visibility when
        // it handles REFRESH.
        HefaVpnService.isAppVisible = true
        refreshVpnNotification()
        // Each task is in its own try, so a failure in one does not skip the other or crash
        // onStart.
        try { vpnViewModel.startForegroundHeartbeat() } catch (e: Exception) { android.util.Log.e("MainActivity", "Failed to start heartbeat", e) }
        try { vpnViewModel.startForegroundLocationReporting() } catch (e: Exception) { android.util.Log.e("MainActivity", "Failed to start location reporting", e) }
    }
    
    override fun onStop() {
        super.onStop()
        HefaVpnService.isAppVisible = false
        refreshVpnNotification()
        try { vpnViewModel.stopForegroundHeartbeat() } catch (e: Exception) { android.util.Log.e("MainActivity", "Failed to stop heartbeat", e) }
        try { vpnViewModel.stopForegroundLocationReporting() } catch (e: Exception) { android.util.Log.e("MainActivity", "Failed to stop location reporting", e) }
    }

    private fun refreshVpnNotification() {
        val intent = Intent(this, HefaVpnService::class.java)
        intent.action = "com.calrivio.vpn.REFRESH"
        startService(intent)
    }
    
    /**
     * onRestart runs only after the activity was stopped, so returning from the background
     * re-locks; onCreate covers a fresh launch.
     */
    override fun onRestart() {
        super.onRestart()
        checkAndLockApp()
    }
    
    private fun checkAndLockApp() {
        val method = AppPreferences.getSecurityMethod(this)
        // Any stored method other than "none" locks the app.
        if (method != "none") {
            _isAppLocked.value = true
        }
    }
    
    fun unlockApp() {
        _isAppLocked.value = false
    }

    /**
     * The field is cleared even when it was already null, so calling this twice starts the service
     * at most once.
     */
    private fun startPendingVpnService() {
        val intent = pendingVpnIntent
        if (intent != null) {
            Log.d("HefaVPN", "Starting HefaVpnService")
            startService(intent)
        }
        pendingVpnIntent = null
    }

    /**
     * Overwrites any earlier pending intent, so only the latest request is started.
     */
    fun requestVPNPermission(vpnIntent: Intent) {
        pendingVpnIntent = vpnIntent

        // Request Notification Permission for Android 13+
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                // Returning here leaves the VPN consent step to the notification callback once the
                // user answers.
                return
            }
        }

        // Request VPN Permission
        val intent = VpnService.prepare(this)
        if (intent != null) {
            vpnLauncher.launch(intent)
        } else {
            Log.d("HefaVPN", "VPN Permission Already Granted")
            startPendingVpnService()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // ✅ Install splash screen BEFORE super.onCreate
        installSplashScreen() 
        
        super.onCreate(savedInstanceState)

        // Initialize V2ray Controller
        V2rayController.init(this, R.mipmap.ic_launcher, "Hefa VPN")

        // Check Notification Permission on Launch
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Launched with no pending intent, so its callback only clears pendingVpnIntent
                // and starts nothing.
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // ✅ Ensure chat notification worker is scheduled
        ChatNotificationWorker.schedule(this)
        
        // ✅ Schedule the next chat alarm
        ChatAlarmReceiver.scheduleNextAlarm(this)
        
        // Check if app should be locked on start
        checkAndLockApp()
        
        setContent {
            // Observe selected theme from ViewModel
            val viewModel: VpnViewModel = androidx.lifecycle.viewmodel.compose.viewModel()
            val selectedTheme by viewModel.selectedTheme.collectAsState()
            
            HefazatVPNTheme(
                selectedThemeName = selectedTheme
            ) {
                // App lock screen
                if (isAppLocked.value) {
                    // On logout, the login flag, security settings, credentials and service
                    // session are cleared before disconnecting and resetting the UI state.
                    // Unlocking last shows the navigation graph, which then builds its start
                    // destination from the cleared values.
                    AppLockScreen(
                        onUnlock = {
                            unlockApp()
                        },
                        onLogout = {
                            // Log out and clear security settings and saved credentials
                            AppPreferences.setLoggedIn(this@MainActivity, false)
                            AppPreferences.clearSecuritySettings(this@MainActivity)
                            AppPreferences.clearCredentials(this@MainActivity)
                            HefaVpnService.clearSession()
                            
                            // Disconnect VPN
                            viewModel.disconnect(this@MainActivity)
                            viewModel.resetState() // Reset UI state to disconnected
                            
                            unlockApp()
                        }
                    )
                } else {
                    val navController = rememberNavController()
                    
                    // ✅ Handle navigation from notification intent
                    LaunchedEffect(intent) {
                        // The "support" case pushes support/user or support/guest, depending on
                        // the saved login state. The "home" case pops back to the vpn_home route
                        // pattern if that entry is on the back stack. Any other value does
                        // nothing.
                        val navigateTo = intent.getStringExtra("navigate_to")
                        if (navigateTo == "support") {
                            // Determine user mode based on login state
                            val isLoggedIn = AppPreferences.isLoggedIn(this@MainActivity)
                            val mode = if (isLoggedIn) "user" else "guest"
                            navController.navigate("support/$mode")
                        } else if (navigateTo == "home") {
                            // Navigate back to home
                            navController.popBackStack("vpn_home/{username}/{password}", inclusive = false)
                        }
                    }
                    
                    // ✅ Check if user is logged in with saved credentials
                    val isLoggedIn = AppPreferences.isLoggedIn(this)
                    val savedUsername = AppPreferences.getSavedUsername(this)
                    val savedPassword = AppPreferences.getSavedPassword(this)
                    
                    // ✅ If VPN is not disconnected, skip splash
                    val isVpnActive = HefaVpnService.lastStatus != "DISCONNECTED"
                    // Remembered: a changed start destination (after login, on a theme change) resets the back stack.
                    val startDestination = remember { when {
                        // Target VPN home if active and we have session info
                        isVpnActive && HefaVpnService.savedUsername.isNotEmpty() -> {
                            // The running service's session wins over saved preferences. For
                            // example, an active VPN with savedUsername "a" opens that home even
                            // if the user is logged out in preferences.
                            vpnHomeRoute(HefaVpnService.savedUsername, HefaVpnService.savedPassword)
                        }
                        // Otherwise standard startup
                        isLoggedIn && savedUsername.isNotEmpty() && savedPassword.isNotEmpty() -> {
                            // Both saved fields must be non-empty; a logged-in flag with an empty
                            // password still falls through to "splash".
                            vpnHomeRoute(savedUsername, savedPassword)
                        }
                        else -> {
                            "splash"
                        }
                    } }
                    
                    NavHost(navController = navController, startDestination = startDestination) {
                        composable("splash") { SplashScreen(navController) }
                        // Both query arguments are optional and nullable, so a null or missing
                        // value becomes "" below.
                        composable(
                            route = "login?username={username}&password={password}",
                            arguments = listOf(
                                navArgument("username") { 
                                    type = NavType.StringType
                                    defaultValue = ""
                                    nullable = true
                                },
                                navArgument("password") {
                                    type = NavType.StringType
                                    defaultValue = ""
                                    nullable = true
                                }
                            )
                        ) { backStackEntry ->
                            val username = backStackEntry.arguments?.getString("username") ?: ""
                            val password = backStackEntry.arguments?.getString("password") ?: ""
                            LoginScreen(navController, username, password)
                        }
                        // Username and password are required path segments here, unlike the
                        // optional query arguments of the login route.
                        composable(
                            route = "vpn_home/{username}/{password}",
                            arguments = listOf(
                                navArgument("username") { type = NavType.StringType },
                                navArgument("password") { type = NavType.StringType }
                            )
                        ) { backStackEntry ->
                            val username = backStackEntry.arguments?.getString("username") ?: ""
                            val password = backStackEntry.arguments?.getString("password") ?: ""
                            VpnHomeScreen(username, password, navController, viewModel)
                        }
                        composable(
                            route = "support/{mode}",
                            arguments = listOf(navArgument("mode") { type = NavType.StringType })
                        ) { backStackEntry ->
                            val mode = backStackEntry.arguments?.getString("mode") ?: "guest"
                            SupportChatScreen(navController, mode)
                        }
                    }
                }
            }
        }
    }
}
