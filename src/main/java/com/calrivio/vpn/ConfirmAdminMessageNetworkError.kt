/*
 * Ends an admin-message confirmation attempt by clearing the confirming flag and storing a fixed
 * error string for observers of the error state.
 */
package com.calrivio.vpn

import kotlinx.coroutines.CoroutineScope

internal class ConfirmAdminMessageNetworkError(
    private val viewModel: VpnViewModel
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        viewModel._isConfirmingAdminMessage.value = false
        // Replaces any earlier error, including the null set by ConfirmAdminMessageStart.
        viewModel._adminMessageError.value = "\u062e\u0637\u0627\u06cc \u0634\u0628\u06a9\u0647. \u0644\u0637\u0641\u0627\u064b \u0627\u062a\u0635\u0627\u0644 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u062e\u0648\u062f \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0631\u062f\u0647 \u0648 \u0645\u062c\u062f\u062f\u0627\u064b \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f."
    }
}
