/*
 * Covers two features against the test backend. The tariffs dialog, reached from the Settings tab,
 * groups the published, active plans under category headings, with prices in Persian digits. The
 * update offer appears after login when the backend reports a higher version code; it downloads
 * the APK into the cache and hands it to the installer through a content URI. The seed lambda adds
 * one more plan to the backend's tariffs for this class.
 */
package com.calrivio.vpn

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TariffsUpdateTest {
    private val application: Application get() = ApplicationProvider.getApplicationContext()

    // The backend also sells an unlimited-volume plan (a category of its own) in this class.
    @get:Rule val app = AppRule(seed = {
        it.getAsJsonArray("tariffs").add(JsonParser.parseString(
            """{"id": 4, "category": "unlimited_volume", "title": "یک ماهه نامحدود", "price": 250000, "currency": "تومان",
               "description": "یک دستگاه", "badge": null, "is_active": true, "is_published": true, "sort_order": 4}"""
        ))
    })

    @Test fun tariffsDialogShowsThePublishedActivePlansByCategory() {
        app.login()
        app.tap("تنظیمات")
        app.tap("تعرفه‌ها")
        app.waitForText("سایر تعرفه‌ها")
        // The seeded plan gets a heading of its own for its category, and 250000 is shown as
        // ۲۵۰,۰۰۰ with a thousands separator.
        assertTrue(app.has("تعرفه‌های یک‌ماهه حجم نامحدود") && app.has("یک ماهه نامحدود") && app.has("۲۵۰,۰۰۰ تومان"))
        // Flags come as true, 1 or "1"; the unpublished yearly plan stays hidden.
        assertTrue(app.has("یک ماهه ۵۰ گیگ") && app.has("۱۴۹,۰۰۰ تومان"))
        assertTrue(app.has("سه ماهه ۲۰۰ گیگ") && app.has("پرفروش") && app.has("۳۹۹,۰۰۰ تومان"))
        assertFalse(app.has("یک ساله نامحدود"))
        assertFalse(app.has("تعرفه‌ی یک‌ماهه بدون محدودیت کاربر"))
    }

    @Test fun aNewerVersionIsOfferedDownloadedAndHandedToTheInstaller() {
        // Set before login, so the offer that follows login sees version 5.
        app.backend.setLatestVersionCode(5)
        app.login()
        app.waitForText("نسخه جدید")
        app.waitForText("نسخه: ۵")
        app.tap("دریافت")
        app.waitForText("نصب")
        val apk = File(application.cacheDir, "update.apk")
        // The downloaded file lands at cacheDir/update.apk, and its text is what the backend
        // serves for version 5.
        assertTrue(apk.readText().startsWith("Calrivio VPN update 5"))

        app.tap("نصب")
        val intent = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The APK goes out as a FileProvider content URI under the app's authority, with read
        // permission granted, not as a file path.
        assertEquals("content://com.calrivio.vpn.fileprovider/cache/update.apk", intent.data.toString())
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test fun laterClosesTheOfferForTheSession() {
        app.backend.setLatestVersionCode(5)
        app.login()
        app.tap("بعداً")
        app.waitUntil { !app.has("نسخه جدید") }
        // The home screen is built again (a rotation): no second offer.
        app.compose.activityRule.scenario.recreate()
        app.waitForText("اتصال")
        val settled = System.currentTimeMillis() + 2_000
        // Two seconds of wall time give a repeated offer, or a download, the chance to show before
        // the checks below.
        app.waitUntil { System.currentTimeMillis() > settled }
        assertFalse(app.has("نسخه جدید"))
        assertFalse(File(application.cacheDir, "update.apk").exists())
    }
}
