package com.calrivio.vpn

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
