/*
 * Tests login failures. Empty fields and a wrong password each show an error dialog and leave no
 * token stored. An account that already fills its only device slot gets the device-limit dialog
 * instead of being signed in, and the backend's device set stays unchanged.
 */
package com.calrivio.vpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    // sara (max_devices 1) is already signed in on another phone.
    @get:Rule val app = AppRule { backend -> backend.apiLogin("sara", "sara12345", "other-phone") }

    private val context get() = app.compose.activity

    @Test fun emptyFieldsAndWrongPasswordShowTheErrorDialog() {
        app.click("فعلاً فعال نکن")
        app.submitLogin("", "")
        app.waitForText("لطفاً نام کاربری و کلمه عبور را وارد کنید")
        assertTrue(app.backend.recorded("login").none { it.username == "ali" })
        // Closes the error dialog so that the next submission can be made.
        app.tap("متوجه شدم")

        app.submitLogin("ali", "wrong-pass")
        app.waitForText("نام کاربری یا رمز عبور اشتباه است")
        // A refused login must leave nothing stored.
        assertFalse(AppPreferences.isLoggedIn(context))
        assertEquals("", AppPreferences.getToken(context))
    }

    @Test fun aFullAccountShowsTheDeviceLimitDialog() {
        app.click("فعلاً فعال نکن")
        app.submitLogin("sara", "sara12345")
        app.waitForText("محدودیت دستگاه")
        // The dialog shows the account's device limit in Persian digits.
        app.waitForText("۱ دستگاه")
        app.waitForText("تکمیل شده")
        assertFalse(AppPreferences.isLoggedIn(context))
        // The refused login did not register this device; only the rule's device remains.
        assertEquals(setOf("other-phone"), app.backend.devices("sara"))
    }
}
