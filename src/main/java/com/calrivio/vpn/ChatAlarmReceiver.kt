/*
 * Runs a repeating check about once a minute by chaining one-shot exact alarms. Each broadcast
 * hands its work to an IO coroutine that calls ChatNotificationHelper.checkAndShowNotifications,
 * then schedules the next alarm and releases the broadcast. The chain starts when
 * scheduleNextAlarm is first called, and each receipt re-arms it.
 */
package com.calrivio.vpn

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ChatAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.d("ChatAlarm", "Alarm triggered, checking messages...")

        // goAsync keeps the broadcast alive after onReceive returns so the coroutine can finish;
        // finish is called in the finally block so it runs even on failure.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                ChatNotificationHelper.checkAndShowNotifications(context)
            } catch (e: Exception) {
                Log.e("ChatAlarm", "Error in alarm check", e)
            } finally {
                // Rescheduling sits in finally so a failed check still re-arms the alarm and the
                // chain keeps going.
                scheduleNextAlarm(context)
                pendingResult.finish()
            }
        }
    }

    companion object {
        fun scheduleNextAlarm(context: Context) {
            try {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val intent = Intent(context, ChatAlarmReceiver::class.java)
                // The fixed request code 1001 with FLAG_UPDATE_CURRENT yields the same
                // PendingIntent each time, so a new alarm replaces any pending one instead of
                // stacking.
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    1001, // a unique request code
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                // Fires one minute from now
                val triggerTime = System.currentTimeMillis() + 60 * 1000L

                // Fires even while the device idles and the app is not in use
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerTime,
                    pendingIntent
                )
            } catch (e: Exception) {
                Log.e("ChatAlarm", "Failed to schedule alarm", e)
            }
        }
    }
}
