/*
 * A broadcast receiver whose onReceive ignores every intent and does nothing.
 */
package com.calrivio.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class SoundSettingReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {}
}
