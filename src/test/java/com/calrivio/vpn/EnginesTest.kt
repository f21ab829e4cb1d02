package com.calrivio.vpn

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import stubs.host.ServiceHost
import stubs.host.ShadowVpnServiceBuilder
import java.io.File
import java.nio.file.Files
import java.time.Duration

/** Connections through the three engines (Xray, Sing-Box, OpenVPN) and the service notification's button. */
@RunWith(RobolectricTestRunner::class)
class EnginesTest {
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()

    @get:Rule val app = AppRule {
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun connected() = app.hasDescription("قطع اتصال") && app.has("متصل هستید")
    private fun idle() = app.hasDescription("اتصال") && app.has("🔴 قطع شد")

    /** Lets the view model's once-a-second timer (on the main looper) run for [seconds]. */
    private fun passSeconds(seconds: Long) {
        app.compose.runOnUiThread { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)) }
        app.compose.waitForIdle()
    }

    /** The connect tab's timer (hh:mm:ss in Persian digits) in seconds. */
    private fun timerSeconds(): Int {
        val clock = Regex("^[۰-۹]{2}:[۰-۹]{2}:[۰-۹]{2}$")
        val text = app.compose.onAllNodes(SemanticsMatcher("timer") { n ->
            n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.any { clock.matches(it.text) }
        }).fetchSemanticsNodes().single().config[SemanticsProperties.Text].first().text
        val (h, m, s) = text.map { if (it in '۰'..'۹') '0' + (it - '۰') else it }.joinToString("").split(":").map { it.toInt() }
        return h * 3600 + m * 60 + s
    }

    private fun disconnect() {
        app.compose.onAllNodes(hasContentDescription("قطع اتصال"))[0].performClick()
        app.waitUntil(30_000) { idle() }
    }

    /** Timer runs; the VPN address with its country, and the session traffic, are shown. */
    private fun assertSession(vpnIp: String, traffic: String) {
        val start = timerSeconds()
        passSeconds(3)
        app.waitUntil(5_000) { timerSeconds() >= start + 3 }
        app.waitUntil { app.has(vpnIp) && app.compose.onAllNodes(hasText(traffic)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun eachEngineConnectsShowsItsSessionAndDisconnectsToIdle() {
        app.login()

        app.connectTo("آلمان - فرانکفورت") // VLESS over TCP/reality: Xray
        assertEquals("HefaVless", ShadowVpnServiceBuilder.lastTunnel().session)
        assertSession("۱۲۷.۰.۰.۱۱ (آلمان)", "0 B")
        disconnect()
        assertFalse(app.has("۱۲۷.۰.۰.۱۱"))

        app.connectTo("هلند - آمستردام") // VLESS over WebSocket: Sing-Box
        assertEquals("HefaSingBox", ShadowVpnServiceBuilder.lastTunnel().session)
        assertSession("۱۲۷.۰.۰.۱۲ (هلند)", "0 B")
        disconnect()

        app.click("OpenVPN (")
        app.connectTo("فنلاند - هلسینکی")
        assertEquals("OpenVPN 127.0.0.13", ShadowVpnServiceBuilder.lastTunnel().session)
        // What the device sends into the tunnel is what the engine counts for the session.
        ShadowVpnServiceBuilder.tunPath().outputStream().use { it.write(ByteArray(3072)) }
        assertSession("(فنلاند)", "3.0 KB")
        disconnect()
        assertEquals("DISCONNECTED", HefaVpnService.lastStatus)
    }

    /** Presses the action button of the service's notification, as the user does from the shade. */
    private fun pressNotificationButton() {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(nm).allNotifications.single { it.contentView?.layoutId == R.layout.notification_vpn }
        notification.contentView.apply(ctx, FrameLayout(ctx))!!.findViewById<View>(R.id.notification_action_btn)!!.performClick()
    }

    /** Whether this process still holds a descriptor open on [path]. */
    private fun isOpen(path: File) = File("/proc/self/fd").listFiles()!!.any {
        runCatching { Files.readSymbolicLink(it.toPath()) }.getOrNull() == path.canonicalFile.toPath()
    }

    @Test fun serviceEndedByTheSystemReleasesTheTunnel() {
        app.login()
        app.connectTo("آلمان - فرانکفورت")
        val tun = ShadowVpnServiceBuilder.tunPath()
        assertTrue(isOpen(tun))

        ctx.stopService(Intent(ctx, HefaVpnService::class.java))
        app.waitUntil { ServiceHost.get(HefaVpnService::class.java) == null }
        assertFalse(isOpen(tun))
    }

    @Test fun notificationButtonStopsTheEngineThenStartsTheSavedSessionAgain() {
        app.login()
        app.connectTo("آلمان - فرانکفورت")

        pressNotificationButton()
        app.waitUntil { idle() }
        assertEquals("DISCONNECTED", HefaVpnService.lastStatus)
        assertNull(ServiceHost.get(HefaVpnService::class.java)) // the service stopped itself

        // Now the button connects again with the session the service kept: no new config download.
        val before = ShadowVpnServiceBuilder.tunnels().size
        val configs = app.backend.recorded("config").size
        pressNotificationButton()
        app.waitUntil(30_000) { connected() }
        assertEquals(listOf("HefaVless"), ShadowVpnServiceBuilder.tunnels().drop(before).map { it.session })
        assertEquals(configs, app.backend.recorded("config").size)
    }
}

/** The first connect on a phone that has neither allowed notifications nor consented to the VPN yet. */
@RunWith(RobolectricTestRunner::class)
class VpnConsentTest {
    private val consentDialog = Intent("com.android.vpndialogs.CONFIRM")

    @get:Rule val app = AppRule { ShadowVpnService.setPrepareResult(consentDialog) }

    /** The system dialog the activity opened last, taken off its queue. */
    private fun nextDialog(): Intent = shadowOf(app.compose.activity).nextStartedActivityForResult.intent

    /** The user answers the notification prompt. */
    private fun answerPrompt(granted: Boolean) {
        val prompt = nextDialog()
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, prompt.action)
        val activity = app.compose.activity
        if (granted) shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.POST_NOTIFICATIONS))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
        app.compose.runOnUiThread { shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, answer) }
    }

    private fun dialogOpen() = shadowOf(app.compose.activity).peekNextStartedActivityForResult() != null

    @Test fun afterTheNotificationPromptTheVpnConsentIsAskedThenTheEngineConnects() {
        answerPrompt(granted = false) // the prompt MainActivity raises on start
        app.login()
        app.click("سرورها")
        app.click("آلمان - فرانکفورت")
        app.waitUntil { dialogOpen() }
        answerPrompt(granted = true)

        app.waitUntil { dialogOpen() }
        val consent = nextDialog()
        assertEquals(consentDialog.action, consent.action)
        ShadowVpnService.setPrepareResult(null)
        app.compose.runOnUiThread { shadowOf(app.compose.activity).receiveResult(consent, Activity.RESULT_OK, null) }
        app.waitUntil(30_000) { app.hasDescription("قطع اتصال") && app.has("متصل هستید") }
    }
}
