/*
 * Tests admin messages and announcements on home. Messages are shown one at a time, and each
 * confirmation is sent to the backend before the next message appears; a refused confirmation
 * leaves the message on screen. Announcements are notified, remembered once dismissed, reopened
 * from the bell, and replaced when a new one arrives. reopenHome forces a new fetch by leaving
 * home and returning, and notified reads the system notifications posted so far.
 */
package com.calrivio.vpn

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Home's data is fetched each time the home screen is composed: away to the support chat and back. */
private fun AppRule.reopenHome() {
    click("تنظیمات")
    click("پشتیبانی")
    waitForText("پشتیبانی آنلاین")
    // The back press must run on the UI thread; it returns from the support chat to home.
    compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
    // Home is back only when the support screen is gone and the account card is shown again.
    waitUntil { !has("پشتیبانی آنلاین") && has("حساب کاربری") }
}

@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    private val seedNews = "سرور جدید فنلاند اضافه شد"
    private val laterNews = "به‌روزرسانی سرورها امشب انجام می‌شود"
    /**
     * Set by the rule's setup lambda, which posts the warning before the test runs.
     */
    private var warningId = 0

    /**
     * postAdminMessage returns the new message's id, which the tests compare against the ids the
     * app confirms.
     */
    @get:Rule val app = AppRule { backend ->
        warningId = backend.postAdminMessage("ali", "warning", "حجم اشتراک شما رو به پایان است")
    }

    private val context: Context get() = RuntimeEnvironment.getApplication()

    /** The system notifications titled [title], by their text. */
    private fun notified(title: String) =
        shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
            .filter { it.extras.getString(Notification.EXTRA_TITLE) == title }
            .map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }

    @Test fun adminCardMessagesAreConfirmedAtTheBackendOneAfterAnother() {
        app.login(keepDialogs = true)
        // The renewal message, which does not come from the rule, is shown before the warning the
        // rule posted.
        app.waitUntil { app.has("پیام مدیریت") && app.has("اشتراک شما با موفقیت تمدید شد") }
        app.click("متوجه شدم")

        // The confirmed message is marked read at the backend, then the next queued one follows.
        app.waitUntil { app.has("هشدار") && app.has("حجم اشتراک شما رو به پایان است") }
        assertFalse(app.has("اشتراک شما با موفقیت تمدید شد"))
        val first = app.backend.recorded("admin_message_read").single()
        // The first confirmation carries a different id from the warning, so it belongs to the
        // message shown first.
        assertNotEquals(warningId, first.body["id"].asInt)
        assertEquals("ali", first.username)

        app.click("متوجه شدم")
        // The second confirmation is sent only after its button is pressed, so the test waits for
        // it.
        app.waitUntil { app.backend.recorded("admin_message_read").size == 2 }
        assertEquals(warningId, app.backend.recorded("admin_message_read")[1].body["id"].asInt)
        app.waitUntil { !app.has("حجم اشتراک شما رو به پایان است") }
    }

    @Test fun aConfirmTheBackendRefusesKeepsTheMessageAndSaysWhy() {
        app.login(keepDialogs = true)
        app.waitUntil { app.has("اشتراک شما با موفقیت تمدید شد") }
        // Revoking the token makes the backend refuse the next confirmation.
        app.backend.revokeToken("ali")
        app.click("متوجه شدم")
        app.waitForText("خطای احراز هویت")
        // Still the same message, its button ready for another try; nothing marked read.
        assertTrue(app.has("اشتراک شما با موفقیت تمدید شد") && app.has("متوجه شدم"))
        // The backend's record for this endpoint stays empty after the refusal.
        assertTrue(app.backend.recorded("admin_message_read").isEmpty())
    }

    @Test fun announcementShowsOnceAfterLoginStaysDismissedAndReopensFromTheBell() {
        app.login(keepDialogs = true)
        // The account's other dialogs come first; the announcement follows them.
        while (!app.has("اطلاعیه")) {
            // Waits until either the announcement or another dialog's button is visible, so the
            // loop never clicks too early.
            app.waitUntil { app.has("اطلاعیه") || listOf("متوجه شدم", "بستن").any { app.has(it) } }
            // Whichever closing button is present is pressed, and the loop checks again.
            if (!app.has("اطلاعیه")) app.click(if (app.has("متوجه شدم")) "متوجه شدم" else "بستن")
        }
        assertTrue(app.has(seedNews))
        // Exactly one system notification exists, and it holds the seeded announcement.
        assertEquals(listOf(seedNews), notified("پیام جدید اطلاع‌رسانی"))
        app.click("بستن")
        app.waitUntil { !app.has(seedNews) }
        // Closing the announcement stores the dismissal.
        assertTrue(AppPreferences.isNotificationDismissed(context))
        // Closes the dialog that appears next so the top bar can be reached.
        app.click("کد ندارم")

        // The bell in the top bar opens it again.
        app.compose.onAllNodesWithContentDescription("اطلاعیه")[0].performClick()
        app.waitForText(seedNews)
        app.click("بستن")
        app.waitUntil { !app.has(seedNews) }

        // Fetched again, the same announcement stays dismissed; a new one is shown and notified.
        app.reopenHome()
        // waitUntil is expected to time out after 3 s, showing that the dismissed announcement was
        // not shown again.
        assertTrue(runCatching { app.waitUntil(3_000) { app.has(seedNews) } }.isFailure)
        app.backend.postAnnouncement(laterNews, "")
        app.reopenHome()
        app.waitForText(laterNews)
        // Sorted, because only the set of notifications matters and not the order they were posted
        // in.
        assertEquals(listOf(laterNews, seedNews), notified("پیام جدید اطلاع‌رسانی").sorted())
        // A new announcement clears the stored dismissal.
        assertFalse(AppPreferences.isNotificationDismissed(context))
        app.click("متوجه شدم")
        app.waitUntil { !app.has(laterNews) }
        // Closing this dialog with its other button also stores the dismissal.
        assertTrue(AppPreferences.isNotificationDismissed(context))
    }
}
