/*
 * Tests the settings screen against an account whose seed limits it to OpenVPN. It covers the
 * theme choice and its text colours, including the automatic mode after the system switches to
 * night mode. It also checks that with sound off, announcements are posted on the silent channel,
 * that location sharing sends a GPS fix to the backend, and that V2Ray is refused for this
 * account. flipSwitch and textColor act on the composed UI through its semantics tree.
 */
package com.calrivio.vpn

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Flips the settings switch at [index] (0 notification sound, 1 location sharing). */
private fun AppRule.flipSwitch(index: Int) {
    // Toggleable nodes are taken in composition order, so the index depends on the switch order in
    // settings.
    val node = compose.onAllNodes(isToggleable())[index]
    // Scrolling first ensures the click lands on a node that is on screen.
    node.performScrollTo()
    node.performClick()
    // Waiting for idle lets the change be saved before the caller reads the preference.
    compose.waitForIdle()
}

/** The colour a text is drawn with, as the theme gives it. */
private fun AppRule.textColor(text: String): Color {
    val results = mutableListOf<TextLayoutResult>()
    // GetTextLayoutResult fills the list with the node's layout; the colour is read from its input
    // style, not from drawn pixels.
    compose.onAllNodesWithText(text)[0].fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(results)
    return results[0].layoutInput.style.color
}

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val application: Application get() = ApplicationProvider.getApplicationContext()

    // In this class ali's account is limited to OpenVPN (allowed_protocols).
    @get:Rule val app = AppRule(seed = { it.getAsJsonArray("users")[0].asJsonObject.addProperty("allowed_protocols", "openvpn") })

    private val ctx get() = app.compose.activity

    @Test fun themeChoiceIsSavedAndRecoloursTheApp() {
        app.login()
        app.tap("تنظیمات")
        app.waitForText("پوسته برنامه")
        // Luminance above 0.5 means light text, which is what the dark theme draws.
        assertTrue(app.textColor("پوسته برنامه").luminance() > 0.5f) // dark by default

        app.tap("روشن") // the settings stay open while the colours change
        assertEquals(AppPreferences.THEME_LIGHT, AppPreferences.getTheme(ctx))
        // Dark text after the light choice shows the recolouring took effect while the screen
        // stayed open.
        assertTrue(app.textColor("پوسته برنامه").luminance() < 0.5f)

        // "Automatic" follows the system: light by day, dark once the system is in night mode.
        app.tap("خودکار")
        assertEquals(AppPreferences.THEME_AUTO, AppPreferences.getTheme(ctx))
        assertTrue(app.textColor("پوسته برنامه").luminance() < 0.5f)
        RuntimeEnvironment.setQualifiers("+night")
        // The new qualifier applies only to a fresh configuration, so the activity is recreated.
        app.compose.activityRule.scenario.recreate()
        app.compose.waitForIdle()
        // The settings text must be found again after recreation before its colour is read.
        app.waitForText("پوسته برنامه")
        assertTrue(app.textColor("پوسته برنامه").luminance() > 0.5f)
    }

    @Test fun withSoundOffAnnouncementsArriveOnTheSilentChannel() {
        app.login()
        app.tap("تنظیمات")
        app.waitForText("صدای اعلان‌ها")
        app.flipSwitch(0)
        assertFalse(AppPreferences.isNotificationSoundEnabled(ctx))

        app.backend.postAnnouncement("سرویس امشب به‌روزرسانی می‌شود", "")
        // Robolectric fires no alarms by itself, so the pending alarm the app scheduled is sent by
        // hand; the !! calls fail if none was scheduled.
        val alarm = shadowOf(application.getSystemService(AlarmManager::class.java)).nextScheduledAlarm
        alarm!!.operation!!.send()
        val nm = application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        app.waitUntil {
            // "android.text" is the value of Notification.EXTRA_TEXT.
            shadowOf(nm).allNotifications.any { it.extras.getCharSequence("android.text") == "سرویس امشب به‌روزرسانی می‌شود" }
        }
        val n = shadowOf(nm).allNotifications.first { it.extras.getCharSequence("android.text") == "سرویس امشب به‌روزرسانی می‌شود" }
        assertEquals("announcement_messages_v1_silent", n.channelId)
        // The silent channel has no sound.
        assertEquals(null, nm.getNotificationChannel(n.channelId).sound)
    }

    @Test fun locationSharingReportsTheGpsFixToTheBackend() {
        // Granted before login so that turning the switch on needs no permission prompt.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        app.login()
        app.tap("تنظیمات")
        app.waitForText("اشتراک موقعیت مکانی")
        app.flipSwitch(1)
        assertTrue(AppPreferences.isLocationSharingEnabled(ctx))

        // The GPS gets a fix; the reports go out while the app is in front.
        val lm = application.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 35.6997; longitude = 51.3380; accuracy = 8f
            // Current wall-clock and elapsed-realtime stamps make the fix look fresh.
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        app.compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // Going down to CREATED and back to RESUMED brings the app to the front again, which is
        // when reports are sent.
        app.compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        app.waitUntil { app.backend.locations().isNotEmpty() }
        val report = app.backend.locations().last()
        assertEquals("ali", report.username)
        // A tolerance of 1e-6 absorbs floating-point rounding through JSON.
        assertEquals(35.6997, report.body["latitude"].asDouble, 1e-6)
        assertEquals(51.3380, report.body["longitude"].asDouble, 1e-6)
        assertEquals(LocationManager.GPS_PROVIDER, report.body["provider"].asString)
        // The report carries the consent flag that the switch set.
        assertTrue(report.body["consent_granted"].asBoolean)
    }

    @Test fun anAccountLimitedToOpenVpnRefusesV2Ray() {
        app.login()
        // For this account the app sets the stored protocol to OpenVPN after login.
        app.waitUntil { AppPreferences.getLastProtocol(ctx) == "ovpn" }
        app.click("V2Ray (")
        app.waitForText("حساب شما فقط به پروتکل OpenVPN دسترسی دارد")
        // The refusal leaves the stored protocol unchanged.
        assertEquals("ovpn", AppPreferences.getLastProtocol(ctx))
    }
}
