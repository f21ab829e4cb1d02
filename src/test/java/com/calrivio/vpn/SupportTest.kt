/*
 * Runs a guest support chat end to end against the test backend: with no login, a first message
 * opens a ticket and a staff reply comes back over Reverb. The helpers read what the backend
 * recorded, ticket messages and receipts, so each step waits on the server side as well as the
 * screen.
 */
package com.calrivio.vpn

import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.Instant
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class SupportTest {
    @get:Rule val app = AppRule {
        // A device's ANDROID_ID (16 hex digits); guest chat registration requires that form.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
    }

    private fun receipt(id: Int, kind: String) =
        app.backend.receipts().any { it.body["message_id"].asInt == id && it.body["receipt"].asString == kind }

    private fun send(text: String) {
        app.waitUntil { app.compose.onAllNodes(hasSetTextAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onAllNodes(hasSetTextAction())[0].performTextInput(text)
        app.compose.onAllNodesWithContentDescription("Send")[0].performClick()
        app.waitUntil { app.backend.tickets().any { t -> t["messages"].toString().contains(text) } }
    }

    /**
     * Takes the most recently listed ticket, which here is the one this chat's first message
     * opened.
     */
    private fun ticketId() = app.backend.tickets().last()["id"].asInt

    @Test fun guestChatSendsAndGetsStaffReplyOverReverbWithReceipts() {
        app.click("فعلاً فعال نکن")
        app.click("ارتباط با پشتیبانی")
        send("سلام، وصل نمی‌شوم")
        app.waitUntil { app.hasDescription("تحویل داده شد") }
        val device = app.backend.recorded("chat_device").last().body["device_id"].asLong
        // Waiting for this chat device's Reverb subscription means the staff reply below is pushed
        // only once the app listens for it.
        app.waitUntil { app.backend.reverbSubscribed(device) }

        // Sent half a second past 09:15:20 UTC (the server's stamp has microseconds), on a device set to UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        val reply = app.backend.staffReply(ticketId(), "لطفاً برنامه را به‌روز کنید", Instant.parse("2026-03-10T09:15:20.500000Z"))
        app.waitUntil(10_000) { app.has("لطفاً برنامه را به‌روز کنید") && app.hasDescription("خوانده شد") }
        // 09:15:20.5 UTC on 10 March 2026 is 19 Esfand 1404 in the Solar Hijri calendar, so the
        // stamp shows that date and 09:15 in Persian digits, with seconds and microseconds
        // dropped.
        assertTrue(app.has("۱۴۰۴/۱۲/۱۹ - ۰۹:۱۵"))
        app.waitUntil { receipt(reply, "delivered") && receipt(reply, "read") }
        // No receipt carries a username, as a guest sends them, and each names the registered chat
        // device.
        assertTrue(app.backend.receipts().all { it.username == null && it.body["chat_device_id"].asLong == device })
    }
}
