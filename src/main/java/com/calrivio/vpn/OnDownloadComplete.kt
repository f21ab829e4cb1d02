/*
 * Records a finished update download by clearing the downloading and available flags and marking
 * the update ready to install.
 */
package com.calrivio.vpn

import android.util.Log
import java.io.File

internal fun VpnViewModel.onDownloadComplete(apkFile: File) {
        Log.d(TAG, "[UPDATE] Download complete: ${apkFile.absolutePath}")
        _downloadingUpdate.value = false
        _updateAvailable.value = false
        _installReady.value = true
    }
