/*
 * Robolectric tests of the three background paths that check the support chat for staff replies
 * while the chat screen is closed. The paths are the AlarmManager alarm handled by
 * ChatAlarmReceiver, the periodic ChatNotificationWorker, and HefaVpnService on creation. Each
 * test first has a guest send a message from the login screen and leave the chat, then posts a
 * staff reply at the backend. It then triggers one path and checks the notification text and the
 * unread count. For the alarm path it also checks the widget, the delivered receipt and the next
 * alarm.
 */
package com.calrivio.vpn

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatBackgroundTest {
    /**
     * The trailing lambda is AppRule's prepare, so the ID is in place before MainActivity
     * launches.
     */
    @get:Rule val app = AppRule {
        // A device's ANDROID_ID (16 hex digits); guest chat registration requires that form.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
    }

    private val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Keeps only notifications carrying the support title and returns their texts, so other
     * notifications the app posts cannot affect the comparisons.
     */
    private fun supportNotifications() =
        shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
            .filter { it.extras.getString(Notification.EXTRA_TITLE) == "پیام جدید از پشتیبانی" }
            .map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }

    /**
     * A receipt counts only when one recorded request matches both the message id and its kind,
     * delivered or read.
     */
    private fun receipt(id: Int, kind: String) =
        app.backend.receipts().any { it.body["message_id"].asInt == id && it.body["receipt"].asString == kind }

    /**
     * A guest writes to support from the login screen and leaves the chat; staff then answer it.
     * Returns the reply's id.
     */
    private fun staffAnswersAfterTheChatIsClosed(reply: String): Int {
        app.click("فعلاً فعال نکن")
        app.click("ارتباط با پشتیبانی")
        // Typing waits for an enabled text field, not just a present one, so the message is never
        // entered into a disabled input.
        app.waitUntil { app.compose.onAllNodes(hasSetTextAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onAllNodes(hasSetTextAction())[0].performTextInput("برنامه وصل نمی‌شود")
        app.compose.onAllNodesWithContentDescription("Send")[0].performClick()
        app.waitUntil { app.backend.tickets().isNotEmpty() }
        app.waitForText("برنامه وصل نمی‌شود")
        app.compose.runOnUiThread { app.compose.activity.onBackPressedDispatcher.onBackPressed() }
        // The reply is posted only once isSupportVisible is false and the login form is back, so
        // it arrives while the chat is closed, as every path under test expects.
        app.waitUntil { !HefaVpnService.isSupportVisible && app.has("ورود به حساب کاربری") }
        return app.backend.staffReply(app.backend.tickets().last()["id"].asInt, reply)
    }

    @Test fun theMinuteAlarmChecksTheChatNotifiesCountsRedrawsTheWidgetAndComesBack() {
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        val widget = widgets.createWidget(ChatWidgetProvider::class.java, R.layout.chat_widget)
        fun widgetText() = widgets.getViewFor(widget).findViewById<TextView>(R.id.unread_count_text)!!.text.toString()
        // Before any reply the widget shows the plain label, with no count.
        assertEquals("پشتیبانی", widgetText())

        val reply = staffAnswersAfterTheChatIsClosed("لطفاً سرور دیگری را امتحان کنید")
        // The alarm MainActivity set at launch goes off, as AlarmManager delivers it.
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        val before = System.currentTimeMillis()
        alarms.fireAlarm(alarms.peekNextScheduledAlarm())

        app.waitUntil { supportNotifications() == listOf("لطفاً سرور دیگری را امتحان کنید") }
        assertEquals(1, AppPreferences.getUnreadCount(context))
        app.waitUntil { widgetText() == "۱ پیام جدید" }
        app.waitUntil { receipt(reply, "delivered") }
        // The background check marks the reply delivered but not read, since the chat was never
        // reopened.
        assertFalse(receipt(reply, "read"))

        // The receiver sets the next alarm a minute on.
        app.waitUntil { alarms.peekNextScheduledAlarm() != null }
        val next = alarms.peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.RTC_WAKEUP, next.type)
        // The next trigger must be a minute after the firing: no earlier than the time taken
        // before the firing plus 60 000 ms, and no later than now plus 60 000 ms.
        assertTrue(next.triggerAtTime in before + 60_000..System.currentTimeMillis() + 60_000)
        assertEquals(ChatAlarmReceiver::class.java.name, shadowOf(next.operation).savedIntent.component!!.className)

        // A tap on the widget opens the support chat.
        widgets.getViewFor(widget).findViewById<View>(R.id.widget_root)!!.performClick()
        assertEquals("support", shadowOf(context as Application).nextStartedActivity.getStringExtra("navigate_to"))
    }

    @Test fun thePeriodicWorkerScheduledAtLaunchRunsTheSameCheck() {
        // single() fails unless exactly one work of that unique name was enqueued at launch.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("chat_notification_worker").get().single()
        // MainActivity's request: every 15 minutes, only online.
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertEquals(TimeUnit.MINUTES.toMillis(15), work.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)

        staffAnswersAfterTheChatIsClosed("مشکل برطرف شد")
        // Created and started as WorkManager does for that request.
        val manager = WorkManagerImpl.getInstance(context)
        val config = manager.configuration
        // The parameters reuse WorkManager's own configuration, executors and worker factory, so
        // the worker is built as the scheduler would build it. The progress and foreground
        // updaters throw because this check must not call them.
        val params = WorkerParameters(
            work.id, Data.EMPTY, work.tags, WorkerParameters.RuntimeExtras(), 0, 0,
            config.executor, manager.workTaskExecutor, config.workerFactory,
            { _, _, _ -> error("no progress expected") }, { _, _, _ -> error("no foreground expected") }
        )
        val worker = config.workerFactory.createWorkerWithDefaultFallback(context, ChatNotificationWorker::class.java.name, params)!!
        // startWork returns a future, and waiting up to 20 s lets the worker's network call to the
        // backend finish.
        assertEquals(ListenableWorker.Result.success(), worker.startWork().get(20, TimeUnit.SECONDS))
        assertEquals(listOf("مشکل برطرف شد"), supportNotifications())
        assertEquals(1, AppPreferences.getUnreadCount(context))
    }

    @Test fun theVpnServiceChecksTheChatAsSoonAsItIsCreated() {
        staffAnswersAfterTheChatIsClosed("اشتراک شما فعال شد")
        // Only create() is called, so the check must come from service creation alone. destroy()
        // in the finally block stops the service even when the wait times out.
        val service = Robolectric.buildService(HefaVpnService::class.java).create()
        try {
            app.waitUntil { supportNotifications() == listOf("اشتراک شما فعال شد") }
            assertEquals(1, AppPreferences.getUnreadCount(context))
        } finally {
            service.destroy()
        }
    }
}
