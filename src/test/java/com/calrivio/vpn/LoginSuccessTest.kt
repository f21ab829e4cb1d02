package com.calrivio.vpn

import android.provider.Settings
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

private const val DEVICE = "a1b2c3d4e5f60718"

@RunWith(RobolectricTestRunner::class)
class LoginSuccessTest {
    @get:Rule val app = AppRule {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, DEVICE)
    }

    private val context get() = app.compose.activity

    @Test fun successfulLoginSavesTheSessionAndOpensHome() {
        app.click("فعلاً فعال نکن")
        app.submitLogin("ali", "ali12345")

        app.waitForText("ورود با موفقیت انجام شد")
        app.waitUntil { app.has("تنظیمات") && !app.has("ورود با موفقیت انجام شد") && !app.has("ورود به حساب کاربری") }
        assertTrue(AppPreferences.isLoggedIn(context))
        assertTrue(AppPreferences.getToken(context).isNotBlank())
        assertEquals("ali", AppPreferences.getSavedUsername(context))
        assertEquals("ali12345", AppPreferences.getSavedPassword(context))
        assertTrue(AppPreferences.getUserProfile(context).contains("\"username\":\"ali\""))
        val login = app.backend.recorded("login").single()
        assertEquals("ali", login.username)
        assertEquals(DEVICE, login.body["device_id"].asString)
        assertTrue(DEVICE in app.backend.devices("ali"))
    }

    @Test fun logoutFromSettingsForgetsTheSessionAndReturnsToLogin() {
        app.login()
        app.compose.onAllNodes(hasText("تنظیمات") and hasClickAction())[0].performClick()
        app.click("خروج از حساب کاربری")
        app.waitForText("آیا می‌خواهید از حساب کاربری خود خارج شوید؟")
        app.compose.onAllNodes(hasText("خروج") and hasClickAction())[0].performClick()

        app.waitForText("ورود به حساب کاربری")
        assertFalse(app.has("تنظیمات"))
        assertFalse(AppPreferences.isLoggedIn(context))
        assertEquals("", AppPreferences.getToken(context))
        assertEquals("", AppPreferences.getSavedUsername(context))
        assertEquals("", AppPreferences.getUserProfile(context))
    }
}
