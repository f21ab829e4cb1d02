/*
 * Robolectric UI test of the about dialog, which sits behind an access password. Starting from the
 * login screen, it opens the dialog and submits a wrong password, which must show the error and
 * keep the developer section hidden. It then submits the right password, which must show the app
 * and engine versions, and closing the dialog must return to the login form.
 */
package com.calrivio.vpn

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AboutTest {
    @get:Rule val app = AppRule()

    /** Types [password] into the access-password dialog and presses "تأیید". */
    private fun submitAccessPassword(password: String) {
        // The dialog's field appears only after recomposition, so the helper waits for it. It
        // looks only among dialog descendants so the login form's own text fields behind the
        // dialog are not matched.
        app.waitUntil { app.compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[0].performTextInput(password)
        app.compose.onAllNodes(hasText("تأیید") and hasClickAction())[0].performClick()
    }

    @Test fun aboutAsksTheAccessPasswordThenShowsTheEngineVersions() {
        // Skips the location prompt so that the login screen, which holds the about button, is
        // reached.
        app.click("فعلاً فعال نکن")
        app.waitForText("ورود به حساب کاربری")
        app.compose.onAllNodesWithContentDescription("درباره")[0].performClick()

        submitAccessPassword("wrong-2468")
        app.waitForText("کلمه عبور اشتباه است")
        assertFalse(app.has("درباره برنامه\u200cنویس"))

        submitAccessPassword("about-2468")
        app.waitForText("درباره برنامه\u200cنویس")
        assertFalse(app.has("کلمه عبور اشتباه است"))
        assertTrue(app.has("۱.۳.۰ (۴)"))
        assertTrue(app.has("Xray (stand-in)"))
        assertTrue(app.has("Sing-Box 1.14 (سفارشی)"))
        assertTrue(app.has("OpenVPN 3 Core (3.12)"))

        app.compose.onAllNodes(hasText("بستن") and hasClickAction())[0].performClick()
        app.waitUntil { !app.has("درباره برنامه\u200cنویس") }
        assertTrue(app.has("ورود به حساب کاربری"))
    }
}
