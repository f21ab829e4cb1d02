package com.calrivio.vpn

import android.Manifest
import android.app.Application
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.host.ShadowVpnServiceBuilder
import java.time.Duration

/** What the app reports to the backend about the session: VPN status, heartbeat, traffic, engine versions; and a refused token. */
@RunWith(RobolectricTestRunner::class)
class SessionReportsTest {
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()
    private val device = "00c0ffee12345678"

    @get:Rule val app = AppRule {
        val context = ApplicationProvider.getApplicationContext<Application>()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, device)
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }


    private fun statuses() = app.backend.vpnStatuses().map { it.body["device_id"].asString + ":" + it.body["status"].asString }

    @Test fun statusHeartbeatAndTrafficOfASessionReachTheBackend() {
        app.login()
        app.waitForText("۴۸.۸۳ گیگابایت از ۵۰") // 1200 of 51 200 MB used
        app.click("OpenVPN (")
        app.connectTo("فنلاند - هلسینکی")
        app.waitUntil { statuses() == listOf("$device:online") }

        // The heartbeat of the app in front comes once a minute (main looper time).
        app.compose.runOnUiThread { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60)) }
        app.waitUntil { app.backend.heartbeats().isNotEmpty() }
        assertEquals(device, app.backend.heartbeats().last().body["device_id"].asString)

        // 10 MiB sent into the tunnel is the session's traffic; the disconnect reports it.
        ShadowVpnServiceBuilder.tunPath().outputStream().use { it.write(ByteArray(10 * 1024 * 1024)) }
        app.waitUntil { app.compose.onAllNodes(hasText("10.0 MB")).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onAllNodes(hasContentDescription("قطع اتصال"))[0].performClick()
        app.waitUntil { app.backend.traffic().isNotEmpty() && statuses().size == 2 }
        assertEquals(listOf("$device:online", "$device:offline"), statuses())
        assertEquals(10L * 1024 * 1024, app.backend.traffic().single().body["used_bytes"].asLong)
        // The server's answer (now 1210 MB used) is what the account card shows.
        app.waitForText("۴۸.۸۲ گیگابایت از ۵۰")
    }

    @Test fun tokenRefusedWhileConnectedDisconnectsAndSignsTheUserOut() {
        app.login()
        app.connectTo("آلمان - فرانکفورت")
        app.backend.revokeToken("ali")
        // The service checks the token 15 s (real time) after connecting.
        app.waitUntil(40_000) { app.has("ورود به حساب کاربری") }
        assertEquals("", AppPreferences.getToken(ctx))
        assertFalse(AppPreferences.isLoggedIn(ctx))
        assertEquals("DISCONNECTED", HefaVpnService.lastStatus)
    }

    @Test fun engineLibraryVersionsAreReportedOnceForTheDevice() {
        app.login()
        app.waitUntil { app.backend.libraryVersionReports().isNotEmpty() }
        val report = app.backend.libraryVersionReports().single().body
        assertEquals(device, report["device_id"].asString)
        assertEquals("1.3.0", report["app_version"].asString)
        assertEquals("OpenVPN 3 Core (3.12)", report["openvpn_version"].asString)
        assertEquals("Xray (stand-in)", report["vless_tcp_reality_version"].asString) // asked of libv2ray
        assertEquals("Sing-Box 1.14 (سفارشی)", report["vless_ws_tls_version"].asString)

        // Back in front, the profile is fetched again (a staff gift shows up) but the versions are not re-sent.
        app.backend.giveAdminGift("ali", 512)
        app.compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        app.compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        app.waitForText("هدیه از طرف مدیریت")
        assertEquals(1, app.backend.libraryVersionReports().size)
    }
}
