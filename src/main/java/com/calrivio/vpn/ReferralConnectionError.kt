/*
 * Sets the referral submit message to a fixed server-connection error text.
 */
package com.calrivio.vpn

internal fun VpnViewModel.showReferralConnectionError() {
    _referralSubmitMessage.value = "خطا در برقراری ارتباط با سرور"
}
