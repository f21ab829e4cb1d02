/*
 * Stores the invite reward response, which may be null, and sets the referral dialog flag after
 * logging its days and volume.
 */
package com.calrivio.vpn

import android.util.Log

internal fun showInviteReward(
    model: VpnViewModel,
    body: InviteRewardResponse?
) {
    val days = body?.rewardDays
    val volume = body?.rewardVolumeMb
    Log.d("HEFA_DEBUG", "[FETCH_INVITE_REWARD] Days: $days, Volume: $volume")
    model._referralRewardInfo.value = body
    model._showReferralDialog.value = true
}
