package com.calrivio.vpn

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/** Types into the login form's fields and presses "ورود", as a user does. */
private fun AppRule.submitLogin(user: String, pass: String) {
    waitForText("ورود به حساب کاربری")
    val f = compose.onAllNodes(hasSetTextAction())
    if (user.isNotEmpty()) f[0].performTextInput(user)
    if (pass.isNotEmpty()) f[1].performTextInput(pass)
    compose.onAllNodes(hasText("ورود") and hasClickAction())[0].performClick()
}

/** Clicks the clickable node whose whole text is [text], scrolled into view. */
private fun AppRule.tap(text: String) {
    waitUntil { compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
    val node = compose.onAllNodes(hasText(text) and hasClickAction())[0]
    runCatching { node.performScrollTo() }
    node.performClick()
    compose.waitForIdle()
}

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    // sara (max_devices 1) is already signed in on another phone.
    @get:Rule val app = AppRule { backend ->
        val body = """{"username":"sara","password":"sara12345","device_id":"other-phone","device_name":"Pixel"}"""
        HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI.create(backend.apiUrl() + "api/login"))
                .header("Content-Type", "application/json").header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
            HttpResponse.BodyHandlers.ofString()
        )
    }

    private val context get() = app.compose.activity

    @Test fun emptyFieldsAndWrongPasswordShowTheErrorDialog() {
        app.click("فعلاً فعال نکن")
        app.submitLogin("", "")
        app.waitForText("لطفاً نام کاربری و کلمه عبور را وارد کنید")
        assertTrue(app.backend.recorded("login").none { it.username == "ali" })
        app.tap("متوجه شدم")

        app.submitLogin("ali", "wrong-pass")
        app.waitForText("نام کاربری یا رمز عبور اشتباه است")
        assertFalse(AppPreferences.isLoggedIn(context))
        assertEquals("", AppPreferences.getToken(context))
    }

    @Test fun aFullAccountShowsTheDeviceLimitDialog() {
        app.click("فعلاً فعال نکن")
        app.submitLogin("sara", "sara12345")
        app.waitForText("محدودیت دستگاه")
        app.waitForText("۱ دستگاه")
        app.waitForText("تکمیل شده")
        assertFalse(AppPreferences.isLoggedIn(context))
        assertEquals(setOf("other-phone"), app.backend.devices("sara"))
    }
}
