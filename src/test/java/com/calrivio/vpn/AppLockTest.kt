/*
 * Robolectric tests of the app lock. They cover setting a password lock, setting a fingerprint
 * lock through the biometric prompt, and signing out from the lock screen. leaveAndReturn stops
 * and then resumes the activity, which is what brings up the lock screen once a lock method is
 * saved. Each test then checks both what the screen shows and what AppPreferences holds.
 */
package com.calrivio.vpn

import android.hardware.biometrics.BiometricPrompt
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

/** The user leaves the app (activity stopped) and comes back to it (restarted). */
private fun AppRule.leaveAndReturn() {
    // CREATED stops the activity without destroying it, and RESUMED restarts it, so the app sees a
    // return from the background rather than a fresh launch. waitForIdle then lets the lock screen
    // compose.
    compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
    compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    compose.waitForIdle()
}

@RunWith(RobolectricTestRunner::class)
class AppLockTest {
    @get:Rule val app = AppRule()

    private val ctx get() = app.compose.activity

    @Test fun passwordLockAsksOnReturnRefusesAWrongPasswordAndOpensWithTheRightOne() {
        app.login()
        app.tap("تنظیمات")
        app.tap("رمز عبور")
        app.waitForText("رمز قفل برنامه")
        // Field 0 is the new lock password and field 1 its repeat. The mismatched repeat 2469 must
        // give an error and store nothing.
        val fields = app.compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("2468")
        fields[1].performTextInput("2469")
        app.tap("ذخیره")
        app.waitForText("رمز و تکرار آن یکسان نیستند")
        // performTextInput appends to the existing text, so the wrong repeat is cleared before the
        // right one is typed.
        fields[1].performTextClearance()
        fields[1].performTextInput("2468")
        app.tap("ذخیره")
        app.waitUntil { ShadowToast.getTextOfLatestToast() == "رمز قفل برنامه ذخیره شد" }
        assertEquals(AppPreferences.SECURITY_PASSWORD, AppPreferences.getSecurityMethod(ctx))
        assertEquals("2468", AppPreferences.getAppPassword(ctx))

        app.leaveAndReturn()
        app.waitForText("برنامه قفل است")
        val field = app.compose.onAllNodes(hasSetTextAction())[0]
        field.performTextInput("1111")
        app.tap("ورود به برنامه")
        assertEquals("رمز اشتباه است", ShadowToast.getTextOfLatestToast())
        assertTrue(app.has("برنامه قفل است"))

        field.performTextClearance()
        field.performTextInput("2468")
        app.tap("ورود به برنامه")
        app.waitUntil { !app.has("برنامه قفل است") && app.has("تنظیمات") }
    }

    @Test fun fingerprintIsSetAfterAPassingScanAndTheLockOpensWithTheNextScan() {
        app.login()
        app.tap("تنظیمات")
        // A scan that ends in an error leaves the app unlocked.
        app.tap("اثر انگشت")
        app.waitUntil { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // A lockout error ends the scan without success, so the lock method must stay
        // SECURITY_NONE.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "lockout")
        app.waitUntil { ShadowToast.getTextOfLatestToast() == "احراز هویت انجام نشد" }
        assertEquals(AppPreferences.SECURITY_NONE, AppPreferences.getSecurityMethod(ctx))

        app.tap("اثر انگشت")
        app.waitUntil { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // Only a passing scan during setup stores SECURITY_FINGERPRINT and shows the activation
        // toast.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        app.waitUntil { ShadowToast.getTextOfLatestToast() == "قفل برنامه فعال شد" }
        assertEquals(AppPreferences.SECURITY_FINGERPRINT, AppPreferences.getSecurityMethod(ctx))

        app.leaveAndReturn()
        app.waitForText("برنامه قفل است")
        app.waitForText("برای اسکن لمس کنید")
        // The lock screen opens the prompt by itself.
        app.waitUntil { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // The lock screen confirms the passing scan before it gives way to home.
        app.waitForText("تایید شد")
        app.waitUntil { !app.has("برنامه قفل است") && app.has("تنظیمات") }
    }

    @Test fun logoutFromTheLockScreenForgetsTheAccountAndOpensLogin() {
        app.login()
        app.tap("تنظیمات")
        app.tap("رمز عبور")
        val fields = app.compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("2468")
        fields[1].performTextInput("2468")
        app.tap("ذخیره")

        app.leaveAndReturn()
        // The lock screen offers signing out for a forgotten password, without asking for that
        // password first.
        app.waitForText("در صورت فراموشی رمز")
        app.tap("خروج از حساب کاربری")
        app.waitForText("ورود به حساب کاربری")
        // Signing out clears the login flag, both saved credentials and the lock method, so
        // nothing is left to lock on the next return.
        assertFalse(AppPreferences.isLoggedIn(ctx))
        assertEquals("", AppPreferences.getSavedUsername(ctx))
        assertEquals("", AppPreferences.getSavedPassword(ctx))
        assertEquals(AppPreferences.SECURITY_NONE, AppPreferences.getSecurityMethod(ctx))

        // Nothing locks any more.
        app.leaveAndReturn()
        assertFalse(app.has("برنامه قفل است"))
    }
}
