/*
 * Tests the login flow against the fake backend. A successful login stores the token, credentials
 * and profile, and the backend records the device. Logout clears all of these. A password
 * containing "/", "?", "#" and "%" works both from a saved login and when typed, and reaches the
 * VPN service unchanged. Each class seeds its state in the AppRule setup lambda before its test
 * runs.
 */
package com.calrivio.vpn

import android.Manifest
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Written as the system ANDROID_ID, so the device_id the app sends at login can be checked against
 * a known value.
 */
private const val DEVICE = "a1b2c3d4e5f60718"

@RunWith(RobolectricTestRunner::class)
class LoginSuccessTest {
    @get:Rule val app = AppRule {
        // The ID is set before the app first reads it, so the login request carries DEVICE.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, DEVICE)
    }

    private val context get() = app.compose.activity

    @Test fun successfulLoginSavesTheSessionAndOpensHome() {
        // Dismisses the first-run dialog so that the login form can be reached.
        app.click("فعلاً فعال نکن")
        app.submitLogin("ali", "ali12345")

        app.waitForText("ورود با موفقیت انجام شد")
        // The success message appears first and then gives way to home; waiting for both keeps the
        // checks below from running mid-transition.
        app.waitUntil { app.has("تنظیمات") && !app.has("ورود با موفقیت انجام شد") && !app.has("ورود به حساب کاربری") }
        assertTrue(AppPreferences.isLoggedIn(context))
        assertTrue(AppPreferences.getToken(context).isNotBlank())
        assertEquals("ali", AppPreferences.getSavedUsername(context))
        assertEquals("ali12345", AppPreferences.getSavedPassword(context))
        // The profile is stored as serialized JSON, so the check matches the compact "key":"value"
        // form.
        assertTrue(AppPreferences.getUserProfile(context).contains("\"username\":\"ali\""))
        // single() requires exactly one login request, so a repeated request would fail the test.
        val login = app.backend.recorded("login").single()
        assertEquals("ali", login.username)
        assertEquals(DEVICE, login.body["device_id"].asString)
        assertTrue(DEVICE in app.backend.devices("ali"))
    }

    @Test fun logoutFromSettingsForgetsTheSessionAndReturnsToLogin() {
        app.login()
        app.logout()
        assertFalse(app.has("تنظیمات"))
        assertFalse(AppPreferences.isLoggedIn(context))
        // After logout the stored values are empty strings, not missing.
        assertEquals("", AppPreferences.getToken(context))
        assertEquals("", AppPreferences.getSavedUsername(context))
        assertEquals("", AppPreferences.getUserProfile(context))
    }
}

/** A password holding the characters a route reads: "/", "?", "#" and "%". */
private const val ROUTE_PASSWORD = "r/z?1#2%3"

@RunWith(RobolectricTestRunner::class)
class RouteCharactersLoginTest {
    // reza: ali's account under another name and that password, signed in on an earlier run.
    @get:Rule val app = AppRule(seed = { seed ->
        val users = seed["users"].asJsonArray
        users.add(users[0].deepCopy().asJsonObject.apply {
            // The copy gets its own id, username, password and invite code so that it does not
            // clash with the original user; deepCopy leaves users[0] untouched.
            addProperty("id", 104); addProperty("username", "reza"); addProperty("password", ROUTE_PASSWORD); addProperty("invite_code", "REZA1")
        })
    }) { backend ->
        val ctx = RuntimeEnvironment.getApplication()
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Saving the login under this device's id makes the app open already signed in.
        backend.saveLogin("reza", ROUTE_PASSWORD, AppPreferences.getDeviceId(ctx))
    }

    @Test fun savedAndTypedPasswordsWithRouteCharactersOpenHomeAndReachTheConnection() {
        // The invite code is shown only on home, so seeing it proves the saved login worked.
        app.waitForText("REZA1") // the saved login opens home
        app.closeDialogs()
        app.logout()
        app.submitLogin("reza", ROUTE_PASSWORD)
        app.waitForText("حساب کاربری")
        app.closeDialogs()
        app.connectTo("آلمان - فرانکفورت")
        // The service receives the password exactly as typed, with none of the route characters
        // altered.
        assertEquals(ROUTE_PASSWORD, HefaVpnService.savedPassword)
    }
}
