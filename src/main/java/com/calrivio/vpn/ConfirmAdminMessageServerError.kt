/*
 * Ends an admin-message confirmation attempt by clearing the confirming flag and storing a fixed
 * error string, replacing any earlier one.
 */
package com.calrivio.vpn

import kotlinx.coroutines.CoroutineScope

internal class ConfirmAdminMessageServerError(
    private val viewModel: VpnViewModel
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        viewModel._isConfirmingAdminMessage.value = false
        // This mirrors the network error path, and only the stored string differs.
        viewModel._adminMessageError.value = "\u062e\u0637\u0627 \u062f\u0631 \u0628\u0631\u0642\u0631\u0627\u0631\u06cc \u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0627 \u0633\u0631\u0648\u0631. \u0644\u0637\u0641\u0627\u064b \u0645\u062c\u062f\u062f\u0627\u064b \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f."
    }
}
