/*
 * Clears the downloading and install-ready flags and leaves updateAvailable as it is.
 */
package com.calrivio.vpn

internal fun VpnViewModel.resetDownloadState() {
        _downloadingUpdate.value = false
        _installReady.value = false
    }
