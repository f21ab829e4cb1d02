/*
 * Publishes a fetched profile to state, caches it as JSON in preferences, then runs the gift
 * checks and possibly the invite-reward fetch.
 */
package com.calrivio.vpn

import android.util.Log

import com.google.gson.Gson

/**
 * Applies user profile to state/cache and runs profile-dependent checks.
 */
internal fun VpnViewModel.applyUserProfile(profile: UserProfile) {
    Log.d("HEFA_DEBUG", "[FETCH_PROFILE] inviteCode from API: ${profile.inviteCode}")
    Log.d("HEFA_DEBUG", "[FETCH_PROFILE_MODEL] rootInviteCode=${profile.rootInviteCode}, service=${profile.service}, finalInviteCode=${profile.inviteCode}")
    _userProfile.value = profile
    AppPreferences.saveUserProfile(getApplication(), Gson().toJson(profile))
    checkReceivedGift(profile)
    checkAdminGift(profile)

    val referralDismissed = AppPreferences.isReferralDismissed(getApplication())
    // Fetched only when no referrer is set, the referral was never dismissed, and its dialog is
    // not already showing.
    if (profile.referredBy == null && !referralDismissed && !dismissedReferralInSession && !_showReferralDialog.value) {
        fetchInviteReward()
    }
}
