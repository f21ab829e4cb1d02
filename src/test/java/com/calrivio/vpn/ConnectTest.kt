/*
 * Two UI tests drive the app through AppRule and its fake backend. The first binds a local
 * listener so that only one server can be reached. It then checks that the server list follows the
 * chosen protocol and that the ping results and pickBestServer agree with the one server that
 * answers. The second checks that the device-limit dialog's retry button keeps failing while the
 * account's only device slot is taken, and succeeds once the backend frees it. The listener lives
 * in a field so that @After can close it.
 */
package com.calrivio.vpn

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()
    private var pingTarget: ServerSocket? = null

    /**
     * Before the app starts, this resets the session stored in HefaVpnService and grants the
     * notification permission.
     */
    @get:Rule val app = AppRule {
        HefaVpnService.clearSession()
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After fun closePingTarget() {
        pingTarget?.close()
    }

    /**
     * ViewModelProvider keyed on the activity returns the instance the screen already uses, so
     * reading serverPings here sees the same state the UI renders.
     */
    private val vm get() = ViewModelProvider(app.compose.activity)[VpnViewModel::class.java]
    /**
     * Text alone can match labels that are not tabs, so only clickable nodes are kept; [0] takes
     * the first and fails if none match.
     */
    private fun tab(label: String) = app.compose.onAllNodes(hasText(label) and hasClickAction())[0].performClick()

    @Test fun serversFollowTheProtocolWithPingsAndTheBestIsTheFastestMeasured() {
        // Only this address accepts connections, so a ping to any other server fails.
        pingTarget = ServerSocket(443, 50, InetAddress.getByName("127.0.0.13")) // only FI answers
        app.login()
        tab("سرورها")
        app.waitForText("سرورهای V2Ray (۲)")
        assertTrue(app.has("آلمان - فرانکفورت") && app.has("هلند - آمستردام") && !app.has("فنلاند") && !app.has("ترکیه"))
        tab("اتصال")
        app.click("OpenVPN (۲)")
        tab("سرورها")
        app.waitForText("سرورهای OpenVPN (۲)")
        assertTrue(app.has("آلمان - فرانکفورت") && app.has("فنلاند - هلسینکی") && !app.has("هلند"))
        // Server id 3 must have a measured result and the UI must have drawn a latency label
        // before the checks below run.
        app.waitUntil { vm.serverPings.value[3] != null && app.has(" ms") }
        // -1 is what serverPings holds for a server whose ping failed; id 1 has no listener.
        assertEquals(-1, vm.serverPings.value[1])
        // The only measured server wins, so the best pick is id 3.
        assertEquals(3, runBlocking { vm.pickBestServer() }?.id)
        // Switching the protocol on the connect tab is saved as "ovpn".
        assertEquals("ovpn", AppPreferences.getLastProtocol(ctx))
    }
}

/**
 * The rule stores a saved login whose device slot the backend has already given to another device
 * id.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceLimitTest {
    // sara (max_devices 1) signed in here on an earlier run; her one place has gone to another phone since.
    @get:Rule val app = AppRule { backend -> backend.saveLogin("sara", "sara12345", "other-phone") }

    @Test fun homeDeviceLimitDialogRetriesUntilTheServerTakesTheDevice() {
        app.waitForText("حساب کاربری")
        app.closeDialogs()
        app.click("سرورها")
        app.click("آلمان - فرانکفورت")
        app.waitForText("تعداد دستگاه‌های متصل به حساب شما به حداکثر رسیده است")

        app.tap("تلاش دوباره")
        // Waiting 2 s of wall-clock time gives the refused retry time to finish; the dialog must
        // still be open afterwards.
        val until = System.currentTimeMillis() + 2_000
        app.waitUntil { System.currentTimeMillis() > until }
        assertTrue(app.has("تلاش دوباره"))

        // Freeing the slot at the backend is what lets the next retry succeed.
        app.backend.forgetDevice("sara", "other-phone")
        app.tap("تلاش دوباره")
        app.waitUntil { !app.has("تلاش دوباره") }
        // The account now holds exactly this device's id, and the other device is gone.
        assertEquals(setOf(AppPreferences.getDeviceId(app.compose.activity)), app.backend.devices("sara"))
    }
}
