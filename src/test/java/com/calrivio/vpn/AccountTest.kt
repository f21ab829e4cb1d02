/*
 * Robolectric tests of the account features, run against the backend stub: the account card,
 * dismissal of gift dialogs, invite codes, gift-volume transfer and password change. Each test
 * drives the UI through AppRule as a user would. It then reads the backend's stored profile or its
 * recorded requests to check what the app actually sent. The expected expiry date is computed with
 * ICU, independently of the app's own formatting.
 */
package com.calrivio.vpn

import android.icu.util.ULocale
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.time.Instant
import java.util.Locale

/** Whether a node's whole text is [text] (not a part of a longer one). */
private fun AppRule.hasExactly(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

/** The text fields of the open dialog, in order. */
private fun AppRule.dialogField(index: Int) = compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[index]

/** The backend's answer code to a login with these credentials from another phone. */
private fun AppRule.loginStatus(user: String, pass: String) = backend.apiLogin(user, pass, "other-phone").statusCode()

/** The Jalali date of [utc] in the device's zone, as yyyy/MM/dd in Persian digits (from ICU, not the app). */
private fun jalali(utc: String): String {
    // The fa_IR locale with calendar=persian makes YEAR, MONTH and DAY_OF_MONTH Jalali fields,
    // read in the default time zone.
    val cal = android.icu.util.Calendar.getInstance(ULocale("fa_IR@calendar=persian"))
    cal.timeInMillis = Instant.parse(utc).toEpochMilli()
    // MONTH is zero-based, hence the +1. Locale.ENGLISH keeps the padded digits ASCII so that
    // toPersianNumbers can convert them afterwards.
    return String.format(
        Locale.ENGLISH, "%04d/%02d/%02d",
        cal.get(android.icu.util.Calendar.YEAR), cal.get(android.icu.util.Calendar.MONTH) + 1, cal.get(android.icu.util.Calendar.DAY_OF_MONTH)
    ).toPersianNumbers()
}

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val app = AppRule()

    private val context get() = app.compose.activity

    @Test fun accountCardShowsVolumeExpiryAndDevicesOfTheProfile() {
        app.login()
        app.waitForText("حجم باقی‌مانده")
        // 50 GB less 1200 MB used; 3072 MB of gift; 3 devices.
        assertTrue(app.hasExactly("۴۸.۸۳ گیگابایت از ۵۰"))
        assertTrue(app.has("حجم هدیه باقی‌مانده") && app.hasExactly("۳ گیگابایت"))
        assertTrue(app.hasExactly("۳ دستگاه"))
        assertTrue(app.hasExactly("ALI2024"))
        // The expected date is derived from the backend's own expires_at, so the check follows
        // whatever expiry the seed holds.
        assertTrue(app.has(jalali(app.backend.profile("ali")["expires_at"].asString)))
    }

    @Test fun receivedAndAdminGiftDialogsAreDismissedAtTheBackend() {
        // keepDialogs leaves the account's dialogs open so they can be answered one at a time, in
        // the order they appear.
        app.login("ali", "ali12345", keepDialogs = true)
        app.waitForText("اشتراک شما با موفقیت تمدید شد")
        app.tap("متوجه شدم")

        app.waitForText("کاربر sara مقدار ۱ گیگابایت حجم به شما هدیه داد.")
        app.tap("متوجه شدم")
        val received = app.backend.profile("ali")["received_gift"].asJsonObject
        // The dismissal reaches the backend asynchronously. The test therefore waits for a
        // recorded gift_dismiss request carrying the received gift's id before it reads the stored
        // flag.
        app.waitUntil { received.get("id").asString.let { id -> app.backend.recorded("gift_dismiss").any { it.body["gift_id"].asString == id } } }
        assertTrue(app.backend.profile("ali")["received_gift"].asJsonObject["is_dismissed"].asBoolean)

        app.waitForText("مقدار ۱ گیگابایت حجم هدیه به حساب شما اضافه شد.")
        app.tap("متوجه شدم")
        val adminGiftId = app.backend.profile("ali")["service"].asJsonObject["latest_admin_gift"].asJsonObject["id"].asString
        app.waitUntil { app.backend.recorded("gift_dismiss").any { it.body["gift_id"].asString == adminGiftId } }
        assertTrue(app.backend.profile("ali")["service"].asJsonObject["latest_admin_gift"].asJsonObject["is_dismissed"].asBoolean)
        assertEquals(listOf("received", "admin"), app.backend.recorded("gift_dismiss").map { it.body["gift_type"].asString })
        assertFalse(app.has("هدیه دریافت شد") || app.has("هدیه از طرف مدیریت"))
    }

    @Test fun inviteCodeOfAnotherUserGivesTheInviterTheReward() {
        // Ali's profile is read before sara enters his code, so that the 7-day extension can be
        // measured from the old expiry.
        val aliBefore = app.backend.profile("ali")
        app.login("sara", "sara12345", keepDialogs = true)
        app.tap("بستن") // the announcement
        app.waitForText("کد دعوت او را وارد کنید تا ۷ روز اعتبار و ۲ گیگابایت حجم هدیه بگیرید.")

        app.dialogField(0).performTextInput("NOPE99")
        app.tap("ثبت")
        app.waitForText("کد دعوت نامعتبر است")
        assertTrue(app.backend.recorded("referral").isEmpty())

        app.dialogField(0).performTextReplacement("ALI2024")
        app.tap("ثبت")
        app.waitUntil { !app.has("کد دعوت او را وارد کنید") }
        // The success message is a toast, not a semantics node, so it is read through ShadowToast.
        app.waitUntil { ShadowToast.getTextOfLatestToast() == "کد دعوت با موفقیت ثبت شد" }
        assertEquals("ali", app.backend.profile("sara")["referred_by"].asString)
        val aliAfter = app.backend.profile("ali")
        // The seed's 3072 MB of gift volume plus the 2 GB (2048 MB) reward.
        assertEquals(3072 + 2048, aliAfter["gift_volume_mb"].asInt)
        assertEquals(
            Instant.parse(aliBefore["expires_at"].asString).plusSeconds(7 * 24 * 3600),
            Instant.parse(aliAfter["expires_at"].asString)
        )
    }

    @Test fun giftTransferMovesWholeGigabytesToTheRecipient() {
        app.login()
        app.tap("تنظیمات")
        app.click("انتقال حجم هدیه")
        app.waitForText("حجم هدیه قابل انتقال: ۳ گیگابایت")
        app.dialogField(0).performTextInput("sara")
        app.tap("جستجو")
        app.waitForText("گیرنده: sara")

        // 4 GB exceeds the 3 GB available, so the warning must appear while typing, before any
        // button is pressed.
        app.dialogField(1).performTextInput("4")
        app.waitForText("مقدار وارد شده بیش از حجم هدیه شماست")
        app.dialogField(1).performTextReplacement("2")
        app.waitUntil { !app.has("مقدار وارد شده بیش از حجم هدیه شماست") }
        app.tap("انتقال")

        app.waitForText("2 گیگابایت به sara هدیه داده شد")
        // Whole gigabytes move as 1024 MB each: 3072 − 2 × 1024 leaves 1024 MB with ali.
        assertEquals(1024, app.backend.profile("ali")["gift_volume_mb"].asInt)
        val sara = app.backend.profile("sara")
        assertEquals(2048, sara["gift_volume_mb"].asInt)
        assertEquals("ali", sara["received_gift"].asJsonObject["from_username"].asString)
        assertEquals(2, sara["received_gift"].asJsonObject["amount_gb"].asInt)
    }

    @Test fun changedPasswordIsTheOneTheBackendAccepts() {
        app.login()
        app.tap("تنظیمات")
        app.click("تغییر رمز عبور")
        app.dialogField(0).performTextInput("newpass99")
        app.dialogField(1).performTextInput("newpass98")
        app.tap("تغییر رمز")
        app.waitForText("رمز عبور و تکرار آن یکسان نیستند")
        assertTrue(app.backend.recorded("password_change").isEmpty())

        app.dialogField(1).performTextReplacement("newpass99")
        app.tap("تغییر رمز")
        app.waitForText("رمز عبور با موفقیت تغییر کرد")
        assertEquals(1, app.backend.recorded("password_change").size)
        // Both the saved credentials and the backend follow the change. A login from a different
        // device id gets 401 with the old password and 200 with the new one.
        assertEquals("newpass99", AppPreferences.getSavedPassword(context))
        assertEquals(401, app.loginStatus("ali", "ali12345"))
        assertEquals(200, app.loginStatus("ali", "newpass99"))
    }
}
