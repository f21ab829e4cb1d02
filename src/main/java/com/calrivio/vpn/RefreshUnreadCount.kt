/*
 * Top-level wrapper that asks the view model to refresh its unread count.
 */
package com.calrivio.vpn

internal fun refreshUnreadCount(viewModel: VpnViewModel) {
    viewModel.refreshUnreadCount()
}
