package com.calrivio.vpn

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * The slow companion of ChatAlarmReceiver's one-minute alarm: WorkManager keeps it running after a
 * reboot or when the alarm chain has been dropped.
 */
class ChatNotificationWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            ChatNotificationHelper.checkAndShowNotifications(applicationContext)
            Result.success()
        } catch (e: Exception) {
            Log.e("ChatWorker", "Error in background check", e)
            Result.retry()
        }
    }

    companion object {
        private const val WORK_NAME = "chat_notification_worker"

        /**
         * KEEP leaves an already scheduled run in place, so calling this on every launch is safe.
         * 15 minutes is the shortest period WorkManager allows.
         */
        fun schedule(context: Context) {
            try {
                val request = PeriodicWorkRequestBuilder<ChatNotificationWorker>(15, TimeUnit.MINUTES)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build()
                    )
                    .build()
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    WORK_NAME,
                    ExistingPeriodicWorkPolicy.KEEP,
                    request
                )
            } catch (e: Exception) {
                Log.e("ChatWorker", "Failed to schedule worker", e)
            }
        }
    }
}
