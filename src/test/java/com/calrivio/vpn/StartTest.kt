package com.calrivio.vpn

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val app = AppRule()

    @Test fun splashAsksForLocationOnceThenOpensLogin() {
        app.click("فعلاً فعال نکن")
        app.waitForText("ورود")
        val context = app.compose.activity
        assertTrue(AppPreferences.isLocationPromptShown(context))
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
        System.setProperty("calrivio.probe.port", app.backend.apiPort().toString())
        app.click("تلاش مجدد")
        app.waitForText("فعلاً فعال نکن")
    }
}

@RunWith(RobolectricTestRunner::class)
class StartLoggedInTest {
    // ali signed in on an earlier run: token, login flag and credentials are saved.
    @get:Rule val app = AppRule { backend ->
        val body = """{"username":"ali","password":"ali12345","device_id":"${AppPreferences.getDeviceId(ctx)}","device_name":"Pixel"}"""
        val response = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI.create(backend.apiUrl() + "api/login"))
                .header("Content-Type", "application/json").header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
            HttpResponse.BodyHandlers.ofString()
        )
        AppPreferences.saveToken(ctx, JsonParser.parseString(response.body()).asJsonObject["token"].asString)
        AppPreferences.setLoggedIn(ctx, true)
        AppPreferences.saveCredentials(ctx, "ali", "ali12345")
    }
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()

    @Test fun savedLoginOpensHomeWithoutTheForm() {
        app.waitForText("ALI2024")
        assertFalse(app.has("ورود به حساب کاربری"))
    }
}
