package com.calrivio.vpn

/**
 * Ends download progress only; a pending update or install stays set.
 */
internal fun VpnViewModel.clearDownloadingState() {
        _downloadingUpdate.value = false
        // Note: Do NOT set updateAvailable or installReady here.
    }
