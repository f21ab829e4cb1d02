/*
 * Renders the home-screen chat widget. The system's onUpdate and any caller of updateAllWidgets
 * both lead to updateWidgets, which reads the unread count from AppPreferences and writes the same
 * text, indicator image and tap target into every widget id it is given. The widget keeps no state
 * of its own, so it shows a new count only after updateAllWidgets runs or the system asks for an
 * update.
 */
package com.calrivio.vpn

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

class ChatWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        updateWidgets(context, appWidgetManager, appWidgetIds)
    }

    companion object {
        /**
         * Redraws every placed widget from the stored unread count; with no widget on the home
         * screen it does nothing.
         */
        fun updateAllWidgets(context: Context) {
            val manager = AppWidgetManager.getInstance(context) ?: return
            // getAppWidgetIds returns only instances bound to this provider's ComponentName, so
            // ids of other providers are never redrawn here.
            val ids = manager.getAppWidgetIds(ComponentName(context, ChatWidgetProvider::class.java))
            if (ids.isNotEmpty()) updateWidgets(context, manager, ids)
        }

        private fun updateWidgets(context: Context, manager: AppWidgetManager, ids: IntArray) {
            // Read once per call, so every widget in the batch shows the same count.
            val unread = AppPreferences.getUnreadCount(context)

            // Request code 1003 keeps this intent apart from the notifications' 0 and 1002.
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("navigate_to", "support")
            }
            // One PendingIntent is shared by all ids. FLAG_UPDATE_CURRENT refreshes the extras of
            // an existing intent with request code 1003, and FLAG_IMMUTABLE is required from
            // Android 12 on.
            val pendingIntent = PendingIntent.getActivity(
                context, 1003, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            for (id in ids) {
                val views = RemoteViews(context.packageName, R.layout.chat_widget)
                // A count of 3 becomes toPersianNumbers of 3 followed by the new-message words. A
                // count of zero or below falls back to the plain support label.
                views.setTextViewText(
                    R.id.unread_count_text,
                    if (unread > 0) "${unread.toPersianNumbers()} پیام جدید" else "پشتیبانی"
                )
                views.setImageViewResource(
                    R.id.blink_indicator,
                    if (unread > 0) R.drawable.blink_dot_active else R.drawable.blink_dot_inactive
                )
                views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)
                manager.updateAppWidget(id, views)
            }
        }
    }
}
