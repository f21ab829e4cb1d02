/*
 * Tests the signed-in support chat. A message sent from the Settings tab goes to a ticket tied to
 * the account, and staff replies come back over Reverb. What happens to a reply depends on the
 * chat's state. In an open, resumed chat it is read at once with no notification. With the
 * activity only started, it is notified, counted unread and marked delivered, and it is read only
 * on resume. With the chat closed, an alarm fetches it, and the Settings badge shows the count
 * until the chat is opened.
 */
package com.calrivio.vpn

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UserChatTest {
    @get:Rule val app = AppRule {
        // A device's ANDROID_ID (16 hex digits), as chat registration requires.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
    }

    private val context: Context get() = RuntimeEnvironment.getApplication()

    private fun receipt(id: Int, kind: String) =
        app.backend.receipts().any { it.body["message_id"].asInt == id && it.body["receipt"].asString == kind }
    /**
     * Looks for the count as any text node, so it matches wherever a lone ۱ is shown.
     */
    private fun badge(count: String) = app.compose.onAllNodesWithText(count).fetchSemanticsNodes().isNotEmpty()
    /**
     * Collects the text of each posted notification whose title marks it as a new support message.
     */
    private fun supportNotifications() =
        shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
            .filter { it.extras.getString(Notification.EXTRA_TITLE) == "پیام جدید از پشتیبانی" }
            .map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }

    /** Signed in as ali, the Settings tab's "پشتیبانی" opens the chat; a first message opens the ticket. */
    private fun openChatAndSend(text: String): Long {
        app.login()
        app.click("تنظیمات")
        app.click("پشتیبانی")
        // Typing waits until some text field is enabled, then uses the first field.
        app.waitUntil { app.compose.onAllNodes(hasSetTextAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onAllNodes(hasSetTextAction())[0].performTextInput(text)
        app.compose.onAllNodesWithContentDescription("Send")[0].performClick()
        app.waitUntil { app.backend.tickets().any { it["messages"].toString().contains(text) } }
        app.waitForText(text)
        // The last chat device registered for ali. The Reverb wait after it means staff replies
        // sent by the caller are pushed, not missed.
        val device = app.backend.recorded("chat_device").last { it.username == "ali" }.body["device_id"].asLong
        app.waitUntil { app.backend.reverbSubscribed(device) }
        return device
    }

    private fun ticketId() = app.backend.tickets().last()["id"].asInt

    /**
     * Presses back through the activity's dispatcher on the UI thread, which closes the chat.
     */
    private fun back() = app.compose.runOnUiThread { app.compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test fun userChatSendsToTheAccountsTicketAndGetsTheStaffReplyWithReceiptsBothWays() {
        val device = openChatAndSend("سلام، سرور آلمان کند است")
        assertEquals("ali", app.backend.tickets().last()["vpn_user"].asJsonObject["username"].asString)
        app.waitUntil { app.hasDescription("تحویل داده شد") }

        val reply = app.backend.staffReply(ticketId(), "سرور آلمان را بررسی می‌کنیم")
        // Pushed over Reverb: shown at once, the user's message now read by staff, and the reply
        // acknowledged as delivered and read by this account's chat device.
        app.waitUntil(10_000) { app.has("سرور آلمان را بررسی می‌کنیم") && app.hasDescription("خوانده شد") }
        app.waitUntil { receipt(reply, "delivered") && receipt(reply, "read") }
        assertTrue(app.backend.receipts().all { it.username == "ali" && it.body["chat_device_id"].asLong == device })
        // Seen in the open chat: no notification, nothing counted unread.
        assertEquals(emptyList<String>(), supportNotifications())
        assertEquals(0, AppPreferences.getUnreadCount(context))
    }

    @Test fun aReplyWhileTheChatIsInTheBackgroundIsNotifiedAndCountedAndReadOnlyOnReturn() {
        openChatAndSend("کد تخفیف دارید؟")
        // Moving the resumed activity down to STARTED pauses it without stopping it, so the chat
        // is no longer resumed when the reply arrives.
        app.compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)

        val reply = app.backend.staffReply(ticketId(), "بله، کد NOWRUZ")
        app.waitUntil { supportNotifications() == listOf("بله، کد NOWRUZ") && receipt(reply, "delivered") }
        assertEquals(1, AppPreferences.getUnreadCount(context))
        // The reply is delivered, but no read receipt goes out while the chat is paused.
        assertFalse(receipt(reply, "read"))

        // Resuming the chat is what sends the read receipt.
        app.compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        app.waitUntil { receipt(reply, "read") }
    }

    @Test fun settingsSupportBadgeCountsRepliesWhileTheChatIsClosedAndClearsWhenOpened() {
        openChatAndSend("اشتراکم تمدید نشده")
        back()
        app.waitForText("تغییر رمز عبور")
        assertFalse(badge("۱"))

        // Staff answer while the chat is closed; the minute's alarm checks in the background.
        app.backend.staffReply(ticketId(), "تمدید انجام شد")
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        // Fires the next scheduled alarm at once instead of waiting for it, so the background
        // check runs now.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm())
        app.waitUntil { AppPreferences.getUnreadCount(context) == 1 }
        // Home reads the count again every half minute.
        app.waitUntil(40_000) { badge("۱") }

        app.click("پشتیبانی")
        app.waitForText("تمدید انجام شد")
        // Opening the chat with the reply on screen resets the unread count to zero.
        assertEquals(0, AppPreferences.getUnreadCount(context))
        back()
        app.waitForText("تغییر رمز عبور")
        // Back on Settings, the badge clears at the home screen's next read of the count.
        app.waitUntil { !badge("۱") }
    }
}
