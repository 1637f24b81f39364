/*
 * Builds broadcast PendingIntents and schedules or cancels them as alarms through AlarmManager. A
 * caller builds the PendingIntent with createPendingIntent and then passes it to registRegularPush
 * or cancelPush. The same component and action with request code 0 give back an equal
 * PendingIntent, so a freshly built one can cancel an alarm set earlier.
 */
package com.ixrotix.base.push

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import kr.peldezo.base.android.PendingIntent_FLAG_DEFAULT

class LocalPush {
    companion object {
        fun createPendingIntent(context: Context, clazz: Class<*>, action: String)
                : PendingIntent {
            val intent = Intent(context, clazz).apply {
                this.action = action
            }
            return PendingIntent.getBroadcast(context, 0, intent, PendingIntent_FLAG_DEFAULT)
        }

        /**
         * timeInMillis is wall-clock epoch time, and RTC_WAKEUP wakes the device for it. Returns
         * false only when the alarm service is not an AlarmManager.
         */
        fun registRegularPush(context: Context, pendingIntent: PendingIntent, timeInMillis: Long): Boolean {
            val alarmManager =
                    context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return false

            alarmManager.cancel(pendingIntent)

            // On API 19 and up the alarm fires once, so a caller must register again to repeat it.
            // Below 19 it repeats every day from timeInMillis.
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ->
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent)
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ->
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent)
                else -> {
                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, timeInMillis,
                            AlarmManager.INTERVAL_DAY, pendingIntent)
                }
            }
            return true
        }

        fun cancelPush(context: Context, pendingIntent: PendingIntent): Boolean {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return false
            alarmManager.cancel(pendingIntent)
            return true
        }
    }
}
