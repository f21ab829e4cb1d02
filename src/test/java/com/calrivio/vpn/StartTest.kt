/*
 * Checks three ways the app can start, each class with its own AppRule whose block prepares that
 * case: a first run where declining the location prompt leads to login, an offline run whose probe
 * port answers nothing until it is pointed at the test backend, and a run with a saved login that
 * skips the form.
 */
package com.calrivio.vpn

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val app = AppRule()

    @Test fun splashAsksForLocationOnceThenOpensLogin() {
        app.click("فعلاً فعال نکن")
        app.waitForText("ورود")
        val context = app.compose.activity
        assertTrue(AppPreferences.isLocationPromptShown(context))
        // Declining still records the prompt as shown, while location sharing stays off.
        assertFalse(AppPreferences.isLocationSharingEnabled(context))
    }
}

@RunWith(RobolectricTestRunner::class)
class StartOfflineTest {
    // The probe's address answers nothing: a port just freed.
    @get:Rule val app = AppRule {
        System.setProperty("calrivio.probe.port", ServerSocket(0).use { it.localPort }.toString())
    }

    @Test fun offlineSplashRetriesUntilTheProbeAnswers() {
        app.waitForText("اتصال به اینترنت برقرار نیست")
        assertFalse(app.has("فعلاً فعال نکن"))
        // Pointing the probe at the backend's API port before tapping retry gives the next probe a
        // listening socket.
        System.setProperty("calrivio.probe.port", app.backend.apiPort().toString())
        app.click("تلاش مجدد")
        app.waitForText("فعلاً فعال نکن")
    }
}

@RunWith(RobolectricTestRunner::class)
class StartLoggedInTest {
    // ali signed in on an earlier run: token, login flag and credentials are saved.
    @get:Rule val app = AppRule { backend -> backend.saveLogin("ali", "ali12345", AppPreferences.getDeviceId(RuntimeEnvironment.getApplication())) }

    @Test fun savedLoginOpensHomeWithoutTheForm() {
        app.waitForText("ALI2024")
        assertFalse(app.has("ورود به حساب کاربری"))
    }
}
