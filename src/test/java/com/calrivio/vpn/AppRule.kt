package com.calrivio.vpn

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowVpnService
import stubs.backend.BackendStub
import stubs.host.AndroidKeyStoreProvider
import stubs.host.ServiceHost
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * Starts the backend stand-in on 127.0.0.1 and points the app at it, registers the host stand-ins,
 * then launches MainActivity as a user does. [seed] changes the backend's data (stubs/server/seed.json)
 * before it starts; [prepare] runs before the launch (saved state, backend data).
 */
class AppRule(
    private val seed: (JsonObject) -> Unit = {},
    private val prepare: (BackendStub) -> Unit = {}
) : TestRule {
    lateinit var backend: BackendStub
        private set
    val compose: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity> =
        createAndroidComposeRule<MainActivity>()

    private val stack = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // A fresh process: Robolectric gives each test a new Application, but statics stay. The
            // lifecycle library keeps the first Application in its shared view model factory (one
            // per process on a device), and the service keeps its session.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            HefaVpnService.clearSession()
            val data = JsonParser.parseString(File("stubs/server/seed.json").readText()).asJsonObject.also(seed)
            backend = BackendStub.start(data.toString().byteInputStream())
            backend.applySystemProperties()
            AndroidKeyStoreProvider.install()
            // On a device androidx.startup's provider sets WorkManager up before MainActivity
            // starts; Robolectric runs no providers. Its singleton outlives a test.
            WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
            WorkManager.initialize(RuntimeEnvironment.getApplication(), Configuration.Builder().build())
            ShadowVpnService.setPrepareResult(null)
            prepare(backend)
        }

        override fun after() {
            ServiceHost.reset()
            backend.stop()
        }
    }).around(compose)

    override fun apply(base: org.junit.runners.model.Statement, description: org.junit.runner.Description) =
        stack.apply(base, description)

    /** Lets coroutines on other threads (network, engines) and the services the app started run, then settles the UI, until [done] holds. */
    fun waitUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            compose.mainClock.advanceTimeBy(500)
            compose.waitForIdle()
            compose.runOnUiThread { ServiceHost.deliver() }
            compose.waitForIdle()
            if (done()) return
            if (System.currentTimeMillis() > end) {
                throw AssertionError("timed out; the screen:\n" + compose.onAllNodes(isRoot()).printToString(60))
            }
            Thread.sleep(100)
        }
    }

    fun waitForText(text: String, timeoutMs: Long = 15_000) = waitUntil(timeoutMs) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    fun click(text: String) {
        waitForText(text)
        val node = compose.onAllNodesWithText(text, substring = true)[0]
        // Scrolled into view first when it lies in a scrolling list (a tap lands on the window).
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    fun has(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun hasDescription(description: String) = compose.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty()

    /** Clicks the clickable node whose whole text is [text], scrolled into view. */
    fun tap(text: String) {
        waitUntil { compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        val node = compose.onAllNodes(hasText(text) and hasClickAction())[0]
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    /** Types into the login form's fields (an empty value is left untyped) and presses "ورود", as a user does. */
    fun submitLogin(user: String, pass: String) {
        waitForText("ورود به حساب کاربری")
        val fields = compose.onAllNodes(hasSetTextAction())
        if (user.isNotEmpty()) fields[0].performTextInput(user)
        if (pass.isNotEmpty()) fields[1].performTextInput(pass)
        compose.onAllNodes(hasText("ورود") and hasClickAction())[0].performClick()
    }

    /** Skips the location prompt and signs in through the login form; unless [keepDialogs], closes the account's dialogs. */
    fun login(user: String = "ali", pass: String = "ali12345", keepDialogs: Boolean = false) {
        click("فعلاً فعال نکن")
        submitLogin(user, pass)
        waitForText("حساب کاربری")
        if (!keepDialogs) closeDialogs()
    }

    /** From home's settings tab, signs out as a user does and waits for the login form. */
    fun logout() {
        compose.onAllNodes(hasText("تنظیمات") and hasClickAction())[0].performClick()
        click("خروج از حساب کاربری")
        waitForText("آیا می‌خواهید از حساب کاربری خود خارج شوید؟")
        compose.onAllNodes(hasText("خروج") and hasClickAction())[0].performClick()
        waitForText("ورود به حساب کاربری")
    }

    /** Closes the dialogs the account brings (admin message, gifts, announcement, invite code) until home is free. */
    fun closeDialogs() {
        val closers = listOf("متوجه شدم", "بستن", "کد ندارم")
        while (runCatching { waitUntil(3_000) { closers.any { has(it) } } }.isSuccess) {
            click(closers.first { has(it) })
        }
    }

    /** From the servers tab, a tap on [server] connects; waits until the connect tab shows it connected. */
    fun connectTo(server: String) {
        click("سرورها")
        click(server)
        waitUntil(30_000) { hasDescription("قطع اتصال") && has("متصل هستید") }
    }
}

/** A login at the backend from [deviceId], as a phone sends it. */
fun BackendStub.apiLogin(user: String, pass: String, deviceId: String): HttpResponse<String> {
    val body = """{"username":"$user","password":"$pass","device_id":"$deviceId","device_name":"Pixel"}"""
    return HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI.create(apiUrl() + "api/login"))
            .header("Content-Type", "application/json").header("Accept", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
        HttpResponse.BodyHandlers.ofString()
    )
}

/** Signs in at the backend from [deviceId] and saves that login in the app, as an earlier run leaves it. */
fun BackendStub.saveLogin(user: String, pass: String, deviceId: String) {
    val ctx = RuntimeEnvironment.getApplication()
    AppPreferences.saveToken(ctx, JsonParser.parseString(apiLogin(user, pass, deviceId).body()).asJsonObject["token"].asString)
    AppPreferences.setLoggedIn(ctx, true)
    AppPreferences.saveCredentials(ctx, user, pass)
}
