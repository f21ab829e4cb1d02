// The start (not a test): launches MainActivity under Robolectric against the stand-ins of stubs/ on
// 127.0.0.1 and walks a user's way through it, saving what the screen shows as a PNG per screen in
// target/screens. Run with the README's start command.
package com.calrivio.vpn

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val app = AppRule()

    private var count = 0

    /** Saves the topmost window (a dialog when one is open) as target/screens/NN-name.png. */
    private fun shot(name: String) {
        app.compose.waitForIdle()
        val view = WindowManagerGlobal.getInstance().windowViews.last()
        val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(image))
        val file = File("target/screens/%02d-%s.png".format(++count, name))
        file.parentFile.mkdirs()
        file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[start] ${file.path}")
    }

    /** From the servers tab: a tap on the server connects; the connect tab shows it, then its button disconnects. */
    private fun connect(server: String, engine: String) {
        app.connectTo(server)
        shot("connected-$engine")
        app.compose.onAllNodes(hasContentDescription("قطع اتصال"))[0].performClick()
        app.waitUntil(30_000) { app.compose.onAllNodes(hasContentDescription("اتصال")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun walkThrough() {
        app.waitForText("فعلاً فعال نکن")
        shot("location-prompt")
        app.click("فعلاً فعال نکن")
        app.waitForText("ورود به حساب کاربری")
        shot("login")
        val fields = app.compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("ali")
        fields[1].performTextInput("ali12345")
        app.compose.onAllNodes(hasText("ورود") and hasClickAction())[0].performClick()
        app.waitForText("ورود با موفقیت انجام شد")
        shot("login-success")
        app.waitForText("پیام مدیریت")
        shot("admin-message")
        // The account's messages and gifts come one dialog at a time.
        val closers = listOf("متوجه شدم", "بستن", "کد ندارم")
        var dialogs = 0
        while (dialogs < 6) {
            val closer = runCatching { app.waitUntil(5_000) { closers.any { app.compose.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() } } }
                .map { closers.first { app.compose.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() } }
                .getOrNull() ?: break
            if (dialogs++ > 0) shot("account-dialog")
            app.click(closer)
        }
        app.waitForText("حساب کاربری")
        shot("home")
        app.click("سرورها")
        app.waitForText("آلمان")
        shot("servers")
        // One server for each engine: VLESS over TCP (Xray), VLESS over WebSocket (Sing-Box), OpenVPN.
        connect("آلمان - فرانکفورت", "xray")
        connect("هلند - آمستردام", "sing-box")
        app.click("OpenVPN (")
        connect("فنلاند - هلسینکی", "openvpn")
        app.click("تنظیمات")
        app.waitForText("پشتیبانی")
        shot("settings")
        app.click("پشتیبانی")
        app.waitUntil { app.compose.onAllNodes(hasSetTextAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onAllNodes(hasSetTextAction())[0].performTextInput("سلام، اتصال برقرار شد")
        app.compose.onAllNodes(hasContentDescription("Send"))[0].performClick()
        app.waitUntil { app.backend.tickets().isNotEmpty() }
        app.backend.staffReply(app.backend.tickets().last()["id"].asInt, "خوش آمدید")
        app.waitForText("خوش آمدید")
        shot("support-chat")
    }
}
