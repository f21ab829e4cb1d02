/*
 * Stores a fixed error string in the view model's admin-message error state, replacing any earlier
 * one; no other confirmation state changes.
 */
package com.calrivio.vpn

import kotlinx.coroutines.CoroutineScope

internal class ConfirmAdminMessageIdentityError(
    private val viewModel: VpnViewModel
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        viewModel._adminMessageError.value = "\u062e\u0637\u0627\u06cc \u0627\u062d\u0631\u0627\u0632 \u0647\u0648\u06cc\u062a. \u0644\u0637\u0641\u0627 \u0645\u062c\u062f\u062f\u0627 \u0648\u0627\u0631\u062f \u0634\u0648\u06cc\u062f."
    }
}
