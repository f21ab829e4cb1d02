/*
 * Turns a referral submit response into UI state: success hides the dialog for the session and
 * refreshes the profile, while failure shows the server's error text or a fallback.
 */
package com.calrivio.vpn

import com.google.gson.Gson
import retrofit2.Response

internal fun VpnViewModel.applyReferralResponse(response: Response<GenericResponse>) {
    if (response.isSuccessful && response.body()?.success == true) {
        dismissedReferralInSession = true
        _showReferralDialog.value = false
        _referralSubmitMessage.value = response.body()?.message ?: "کد دعوت با موفقیت ثبت شد"
        fetchUserProfile()
    } else {
        val errorMsg = try {
            val errorJson = response.errorBody()?.string()
            // Null, non-JSON or non-object error bodies end in the catch and fall back to the
            // invalid-code message.
            val map = Gson().fromJson(errorJson, Map::class.java)
            (map["message"] as? String) ?: (map["error"] as? String)
        } catch (_: Exception) {
            null
        }
        _referralSubmitMessage.value = errorMsg ?: "کد وارد شده معتبر نیست"
    }
}
